/*
 * Value type bundling a SOL stack amount, a cheese percent and three nullable settings.
 */
package online.galvivio.runner.ui.screens

data class TicketPlan(
    val stackSol: Double,
    val cheesePct: Int,
    val floorPct: Int?,
    val tailKeep: Int?,
    val curfewMin: Int?,
)
