/*
 * Three phases, declared ZERO, SENT, then LANDED, which fixes their ordinals.
 */
package online.galvivio.runner.ui.screens

enum class FundPhase { ZERO, SENT, LANDED }
