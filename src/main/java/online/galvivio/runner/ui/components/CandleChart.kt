package online.galvivio.runner.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import online.galvivio.runner.net.Bar
import online.galvivio.runner.net.BarsRepo
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.monoPx

/**
 * Card-sized candle chart of [mint]'s 3-second bars, refreshed every 3 s, with a dashed [accent]
 * line at the fire ([tConfirmEpoch], epoch seconds). Without bars it shows [fbPrice].
 */
@Composable
fun CandleChart(
    mint: String,
    fbPrice: Double?,
    tConfirmEpoch: Long?,
    secondsLeft: Int,
    selected: Boolean = false,
    accent: Color = if (secondsLeft <= 0) RT.cyan else RT.magenta,
) {
    var bars by remember(mint) { mutableStateOf(BarsRepo.cached(mint) ?: emptyList()) }
    LaunchedEffect(mint) {
        if (mint.isBlank()) return@LaunchedEffect
        while (true) {
            bars = withContext(Dispatchers.IO) { runCatching { BarsRepo.fetch(mint) }.getOrDefault(bars) }
            delay(3_000)
        }
    }
    Box(
        Modifier.fillMaxWidth().height(96.dp).clip(Radius.md)
            .background(if (selected) RT.pit2 else RT.pit, Radius.md),
        contentAlignment = Alignment.Center,
    ) {
        if (bars.isEmpty()) {
            Text(fbPrice?.toString() ?: "NO BARS YET", color = RT.ash, style = monoPx(10, letterSpacing = 0.12f))
        } else {
            CandleCanvas(bars, tConfirmEpoch, accent)
        }
    }
}

@Composable
private fun CandleCanvas(bars: List<Bar>, tConfirmEpoch: Long?, accent: Color) {
    Canvas(Modifier.fillMaxSize()) {
        val hi = bars.maxOf { it.high }
        val lo = bars.minOf { it.low }
        // A flat series still gets a non-zero range.
        val range = (hi - lo).takeIf { it > 0f } ?: (hi.coerceAtLeast(1e-9f) * 0.02f)
        val pad = size.height * 0.08f
        fun y(p: Float) = pad + (hi - p) / range * (size.height - 2 * pad)
        val slot = size.width / bars.size
        val w = (slot - 3f).coerceIn(2f, 12f)
        bars.forEachIndexed { i, b ->
            val cx = slot * i + slot / 2
            val col = if (b.close >= b.open) RT.gain else RT.blood
            drawLine(col, Offset(cx, y(b.high)), Offset(cx, y(b.low)), strokeWidth = 1f)
            val top = y(maxOf(b.open, b.close))
            drawRect(col, Offset(cx - w / 2, top), Size(w, (y(minOf(b.open, b.close)) - top).coerceAtLeast(1.5f)))
        }
        // The fire sits on the first bar at or after it; a fire before the window is not drawn.
        val fire = tConfirmEpoch?.takeIf { it >= bars.first().time }
            ?.let { t -> bars.indexOfFirst { it.time >= t } }?.takeIf { it >= 0 }
        if (fire != null) {
            val fx = slot * fire + slot / 2
            drawLine(accent, Offset(fx, 0f), Offset(fx, size.height), strokeWidth = 1.5f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)))
        }
    }
}
