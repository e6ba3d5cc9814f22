/*
 * Pairs a kind string with an optional slot; equality compares both.
 */
package online.galvivio.runner.ui.screens

internal data class PadTarget(val kind: String, val slot: Int?)
