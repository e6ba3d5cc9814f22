/*
 * Builds linear gradients from an angle: the angle becomes a unit vector, which is stretched to a
 * fixed 1000px end point from the origin.
 */
package online.galvivio.runner.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.cos
import kotlin.math.sin

/**
 * Angled sheen gradient (degrees clockwise from vertical).
 */
fun brush100(hi: Color, lo: Color): Brush {
    val r = Math.toRadians(100.0)
    // At 100°, sin is about 0.985 and −cos about 0.174, so the end is near (985, 174): mostly
    // right and slightly down.
    val dx = sin(r).toFloat(); val dy = -cos(r).toFloat()
    return Brush.linearGradient(listOf(hi, lo), Offset(0f, 0f), Offset(dx * 1000f, dy * 1000f))
}
fun brushCardPit(): Brush = run {
    // At 168°, the end is near (208, 978), almost straight down.
    val r = Math.toRadians(168.0)
    val dx = sin(r).toFloat(); val dy = -cos(r).toFloat()
    Brush.linearGradient(
        listOf(Color(0xFF16243A), Color(0xFF0C1522)),
        Offset(0f, 0f), Offset(dx * 1000f, dy * 1000f),
    )
}
