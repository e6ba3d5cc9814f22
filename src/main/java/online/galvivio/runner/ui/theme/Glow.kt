package online.galvivio.runner.ui.theme

import android.graphics.BlurMaskFilter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Neon glow behind the content: a blurred rounded rect drawn with a cached paint. The blur is
 * clamped to 30dp and the layer is composited offscreen.
 */
fun Modifier.outerGlow(color: Color, blur: Dp = 24.dp, corner: Dp = 9.dp, alpha: Float = 0.9f): Modifier {
    // Clamped to 30dp. At density 2, the 24dp default is 48px under a 60px cap.
    fun blurPx(d: Density): Float = with(d) { blur.toPx().coerceAtMost(30.dp.toPx()) }
    return this.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }.drawWithCache {
        // Built inside drawWithCache, so the paint is reused across frames until the cache is
        // rebuilt.
        val paint = Paint().asFrameworkPaint().apply {
            isAntiAlias = true
            this.color = color.copy(alpha = alpha).toArgb()
            maskFilter = BlurMaskFilter(blurPx(this@drawWithCache), BlurMaskFilter.Blur.NORMAL)
        }
        val c = corner.toPx()
        onDrawWithContent {
            drawIntoCanvas {
                // Insets the rect by 35% of the blur to keep the glow's spread near the bounds. A
                // 48px blur gives a 16.8px inset.
                val pad = blurPx(this@drawWithCache) * 0.35f
                it.nativeCanvas.drawRoundRect(pad, pad, size.width - pad, size.height - pad, c, c, paint)
            }
            // Glow is drawn first so the content sits on top of it.
            drawContent()
        }
    }
}

/** Neon glow under a small dot, clamped blur like [outerGlow]. */
fun Modifier.dotGlow(color: Color, blur: Dp = 10.dp): Modifier = this.drawBehind {
    // Unlike outerGlow, this builds a new paint on every draw.
    val d = blur.toPx().coerceAtMost(30.dp.toPx())
    val paint = Paint().asFrameworkPaint().apply {
        isAntiAlias = true
        this.color = color.copy(alpha = 0.95f).toArgb()
        maskFilter = BlurMaskFilter(d, BlurMaskFilter.Blur.NORMAL)
    }
    // Radius is half the smaller side, so the circle fits inside the bounds.
    drawIntoCanvas { it.nativeCanvas.drawCircle(center.x, center.y, size.minDimension / 2f, paint) }
}

/**
 * Display text style with a neon glow shadow in the text color; the shadow blur is capped at 34px.
 */
@Composable
fun glowText(
    color: Color,
    level: Int,
    blur: Dp = 16.dp,
    weight: FontWeight = FontWeight.Bold,
): TextStyle {
    val blurPx = with(LocalDensity.current) { blur.toPx() }
    return display(level, weight).copy(
        color = color,
        shadow = Shadow(
            color = color.copy(alpha = 0.85f),
            offset = Offset.Zero,
            blurRadius = blurPx.coerceAtMost(34f),
        ),
    )
}
