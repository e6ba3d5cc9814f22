package online.galvivio.runner.ui.screens

/** Entry, cheese and floor levels with the labels drawn for them on the chart. */
data class ChartLevels(
    val entryUsd: Double,
    val entryLabel: String,
    val cheesePct: Int,
    val cheeseLabel: String,
    val floorPct: Int?,
    val floorLabel: String
)
