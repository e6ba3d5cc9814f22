package online.galvivio.runner.ui.components

import androidx.compose.ui.graphics.Color

/** A labelled price level drawn on the chart. */
data class ChartLevel(
    val kind: String,
    val price: Double,
    val label: String,
    val color: Color,
)
