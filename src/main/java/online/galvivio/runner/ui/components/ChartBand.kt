/*
 * Draws a horizontal band split into two weighted panes. The left pane plots a series of values in
 * 0..1 as a filled line, with a dot at the last value and an optional dashed divider. The right
 * pane is tinted and hatched and shows a formatted countdown. `ChartBand` builds the layout, while
 * `drawSeries` and `drawHatch` paint inside its canvases using each canvas's size at draw time.
 */
package online.galvivio.runner.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.dotGlow
import online.galvivio.runner.ui.theme.monoPx

/**
 * Chart band: the series with a fading fill and a glowing dot at its last
 * value on the left, a dashed marker line inside it, and a hatched zone
 * with a countdown on the right.
 */
@Composable
fun ChartBand(
    series: List<Float>,
    percent: Float,
    marker: Float,
    count: Int,
    modifier: Modifier = Modifier,
    color: Color = RT.gain,
    height: Int = 54,
) {
    // Each pane's weight is clamped to 8..92 on its own, so neither pane vanishes. For example,
    // percent 3 gives weights 8 and 92, and percent 50 gives 50 and 50.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(height.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // ── series
        Box(
            modifier = Modifier
                .weight(percent.coerceIn(8f, 92f))
                .fillMaxHeight(),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // With fewer than two points the canvas draws neither the line nor the divider,
                // but the dot below still appears.
                if (series.size < 2) return@Canvas
                drawSeries(series, color)
                // marker divider
                if (percent > 0f) {
                    // The left pane stands for 0..percent, so marker/percent is the marker's
                    // fraction of the pane width. For example, percent 60, marker 30 and width 300
                    // px give x = 150.
                    val x = marker / percent * size.width
                    // A marker outside the pane draws nothing, and the percent > 0 check above
                    // keeps the division from dividing by zero.
                    if (x in 0f..size.width) {
                        drawLine(
                            color = RT.magenta.copy(alpha = 0.85f),
                            start = Offset(x, 0f),
                            end = Offset(x, size.height),
                            strokeWidth = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(3f, 3f), 0f
                            ),
                        )
                    }
                }
            }
            // subtle glowing dot at the last value
            Box(
                modifier = Modifier.fillMaxSize().padding(end = 0.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // An empty series puts the dot at mid-height.
                val last = series.lastOrNull() ?: 0.5f
                // The 14 matches the 7dp top and bottom padding in `drawSeries`, and the +7 below
                // shifts the value back inside that padding. For example, with height 54, last 1
                // gives y 7dp and last 0 gives y 47dp.
                val dotY = (1f - last) * (height - 14)
                // Aligning the dot to the top end and shifting it 3dp right puts it over the
                // pane's right edge, where the line ends.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 3.dp, y = (dotY + 7).dp)
                        .size(7.dp)
                        .dotGlow(color, 10.dp)
                        .background(color, CircleShape)
                )
            }
        }

        // ── hatched zone with countdown
        Box(
            modifier = Modifier
                .weight((100f - percent).coerceIn(8f, 92f))
                .fillMaxHeight()
                .background(RT.magenta.copy(alpha = 0.05f)),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                drawHatch(RT.magenta.copy(alpha = 0.11f))
                // A dashed vertical line at x = 0 marks the border between the two panes.
                drawLine(
                    color = RT.magenta.copy(alpha = 0.6f),
                    start = Offset(0f, 0f),
                    end = Offset(0f, size.height),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f),
                )
            }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // `Fmt.countdown` turns `count` into the text shown above the "LEFT" label.
                val s = Fmt.countdown(count)
                Text(
                    s,
                    softWrap = false,
                    maxLines = 1,
                    style = monoPx(12, FontWeight.Medium, 0.03f).copy(
                        color = RT.magenta,
                        fontSize = 12.5.sp,
                        shadow = Shadow(
                            color = RT.magenta.copy(alpha = 0.75f),
                            offset = Offset.Zero,
                            blurRadius = 12f,
                        ),
                    ),
                )
                Text(
                    "LEFT",
                    color = RT.ashDim,
                    softWrap = false,
                    maxLines = 1,
                    style = monoPx(9, letterSpacing = 0.18f),
                )
            }
        }
    }
}

/**
 * Spaces the points evenly from x = 0 to the full width and maps each value to an inverted y
 * inside the padded height. For example, 5 points on 200 px give xStep 50, so the last point lands
 * at x = 200.
 */
private fun DrawScope.drawSeries(series: List<Float>, color: Color) {
    val padTop = 7.dp.toPx()
    val h = size.height - padTop * 2
    // `coerceAtLeast(1)` keeps a single point from dividing by zero.
    val xStep = size.width / (series.size - 1).coerceAtLeast(1)
    // A value of 1 maps to padTop and 0 maps to size.height - padTop, and values outside 0..1 are
    // clamped to those edges.
    fun y(v: Float) = padTop + (1f - v.coerceIn(0f, 1f)) * h

    val path = Path().apply {
        moveTo(0f, y(series[0]))
        for (i in 1 until series.size) lineTo(i * xStep, y(series[i]))
    }
    // The fill reuses the line and closes it down to the bottom edge, from the last x back to 0.
    val fill = Path().apply {
        addPath(path, Offset.Zero)
        lineTo((series.size - 1) * xStep, size.height)
        lineTo(0f, size.height)
        close()
    }
    // The fill is drawn first, so the stroke sits on top of it.
    drawPath(
        fill,
        Brush.verticalGradient(
            listOf(
                color.copy(alpha = 0.36f),
                color.copy(alpha = 0.04f)
            )
        ),
    )
    drawPath(
        path,
        color = color,
        style = Stroke(width = 1.9.dp.toPx()),
    )
}

/**
 * Each stripe spans `diag` both across and down, so stripes run at 45° from bottom-left to
 * top-right, 9dp apart.
 */
private fun DrawScope.drawHatch(color: Color) {
    val step = 9.dp.toPx()
    val diag = size.height
    // Starting at -diag and running to width + diag lets stripes that only partly overlap the pane
    // still cover its corners.
    var x = -diag
    while (x < size.width + diag) {
        drawLine(
            color = color,
            start = Offset(x, diag),
            end = Offset(x + diag, 0f),
            strokeWidth = 4.dp.toPx(),
        )
        x += step
    }
}
