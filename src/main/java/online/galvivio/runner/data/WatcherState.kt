/*
 * Declares a two-value state, AWAKE or DOZING, with no extra data.
 */
package online.galvivio.runner.data

enum class WatcherState { AWAKE, DOZING }
