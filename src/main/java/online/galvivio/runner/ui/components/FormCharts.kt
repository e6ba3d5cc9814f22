/*
 * Draws three form charts in Compose: a spaghetti plot of every trajectory with its median, a
 * hit-rate ladder with one row per cheese option, and a price path drawn against its entry, cheese
 * and floor levels. The private helpers at the top turn data into canvas coordinates. A value is
 * mapped to a 0..1 fraction of a range, indexes are spread evenly across a span, and the fraction
 * is flipped so that 1 sits at the top. FormSpaghetti puts all of its lines on one shared range,
 * while PriceWithLevels takes values that are already fractions. Within each Canvas, later draw
 * calls paint over earlier ones, so the order of steps decides what sits on top.
 */
package online.galvivio.runner.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import online.galvivio.runner.data.Cheese
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.Form
import online.galvivio.runner.data.ticketCheeses
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

/**
 * Places value between lo and hi as a fraction, clamped so that values outside the range land on 0
 * or 1. With lo 0.85 and hi 1.55, a value of 1.2 gives 0.35 / 0.7 = 0.5. Callers must keep hi
 * above lo, and FormSpaghetti does this by always padding its range.
 */
private fun normalize(value: Float, lo: Float, hi: Float): Float =
    ((value - lo) / (hi - lo)).coerceIn(0f, 1f)

/**
 * Spreads count points evenly from left to right. The divisor is clamped to at least 1, so a
 * single point sits at left instead of causing a division by zero. With left 10, right 110 and
 * count 5, index 2 gives 10 + 0.5 × 100 = 60.
 */
private fun xAt(left: Float, right: Float, index: Int, count: Int): Float =
    left + (index.toFloat() / (count - 1).coerceAtLeast(1)) * (right - left)

/**
 * Turns a 0..1 fraction into a canvas y, flipped because canvas y grows downward: 1 maps to top
 * and 0 to top + height. With top 8 and height 100, a fraction of 0.25 gives 8 + 0.75 × 100 = 83.
 */
private fun yAt(top: Float, height: Float, norm: Float): Float =
    top + (1f - norm.coerceIn(0f, 1f)) * height

/**
 * The spaghetti: every walk as a faint ash line, the median butter-bold with an
 * under-wash, the cheese ceiling dashed in gain, and a 1.00 baseline. Normalized across the whole
 * field.
 */
@Composable
fun FormSpaghetti(form: Form, modifier: Modifier = Modifier, ceiling: Int = 50) {
    Column(modifier = modifier.fillMaxWidth()) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(132.dp)
                .clip(Radius.md)
                .background(RT.pit.copy(alpha = 0.6f), Radius.md),
        ) {
            val padPx = 9.dp.toPx()
            val rightPx = 34.dp.toPx() // right gutter
            val right = size.width - rightPx
            val plotW = right - padPx
            val plotH = size.height - padPx * 2
            // The ceiling is given in percent and becomes a multiplier over the 1.00 baseline, so
            // the default of 50 gives 1.5.
            val ceilingLevel = 1f + ceiling / 100f

            // Shared normalization over every trajectory, the median, the cheese ceiling, and baseline.
            val allPts = form.trajectories.flatten() + form.median + listOf(1f, ceilingLevel)
            // min and max never see an empty list, because the baseline and the ceiling are always
            // appended.
            val lo = allPts.min()
            val hi = allPts.max()
            // Widens the range by 8% on each side so the extreme lines do not touch the edges; for
            // lo 0.9 and hi 1.5 the pad is 0.6 × 0.08 = 0.048. A flat range falls back to 0.2 ×
            // 0.08 = 0.016, which keeps yHi above yLo so the mapping never divides by zero.
            val pad = (hi - lo).let { if (it > 1e-4f) it else 0.2f } * 0.08f
            val yLo = lo - pad
            val yHi = hi + pad

            // Every line below goes through this one mapping, so the trajectories, the median, the
            // ceiling and the baseline share a single vertical scale.
            fun norm(v: Float) = normalize(v, yLo, yHi)

            // 1.00 flat baseline.
            drawLine(
                color = RT.ash.copy(alpha = 0.5f),
                start = Offset(padPx, yAt(padPx, plotH, norm(1f))),
                end = Offset(padPx + plotW, yAt(padPx, plotH, norm(1f))),
                strokeWidth = 0.8.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(2f, 3f)),
            )

            // Cheese ceiling, dashed gain across the whole field.
            drawLine(
                color = RT.gain,
                start = Offset(padPx, yAt(padPx, plotH, norm(ceilingLevel))),
                end = Offset(padPx + plotW, yAt(padPx, plotH, norm(ceilingLevel))),
                strokeWidth = 1.2.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f)),
            )

            // The faint spaghetti.
            for (traj in form.trajectories) {
                // Each trajectory becomes one open polyline with its points spaced by index, so
                // trajectories of different lengths each stretch over the same horizontal span.
                // They are drawn before the median so the median paints over them.
                val path = Path()
                path.moveTo(xAt(padPx, plotW, 0, traj.size), yAt(padPx, plotH, norm(traj[0])))
                for (i in 1 until traj.size) {
                    path.lineTo(xAt(padPx, plotW, i, traj.size), yAt(padPx, plotH, norm(traj[i])))
                }
                drawPath(path, RT.ash.copy(alpha = 0.42f), style = Stroke(width = 1.1.dp.toPx()))
            }

            // The median line and its wash.
            val median = form.median
            // The median and its wash are drawn only when there are at least two points.
            if (median.size > 1) {
                val med = Path()
                med.moveTo(xAt(padPx, plotW, 0, median.size), yAt(padPx, plotH, norm(median[0])))
                for (i in 1 until median.size) {
                    med.lineTo(
                        xAt(padPx, plotW, i, median.size),
                        yAt(padPx, plotH, norm(median[i])),
                    )
                }
                // The wash copies the median line, drops from its last point to the canvas bottom
                // (past the bottom padding), returns to the first x and closes. This encloses the
                // area under the curve. It is drawn before the stroke so the line stays crisp on
                // top.
                val fill = Path()
                fill.addPath(med)
                fill.lineTo(xAt(padPx, plotW, median.size - 1, median.size), size.height)
                fill.lineTo(xAt(padPx, plotW, 0, median.size), size.height)
                fill.close()
                // The gradient fades downward from translucent butter to fully transparent.
                drawPath(fill, Brush.verticalGradient(listOf(RT.butter.copy(alpha = 0.26f), Color.Transparent)))
                drawPath(med, RT.butter, style = Stroke(width = 2.2.dp.toPx()))
            }
        }
    }
}

// A short line swatch for chart legends.
@Composable
private fun LegendSwatch(color: Color) {
    // A 14 by 2 dp bar filled with the given color.
    Box(Modifier.width(14.dp).height(2.dp).background(color))
}

/**
 * The hit-rate ladder: each cheese option as a row with the record and a fill bar of its hit
 * rate. `onSelect` makes the rows tappable; pass null for a readout.
 */
@Composable
fun HitRateLadder(
    form: Form,
    cheese: Cheese?,
    modifier: Modifier = Modifier,
    onSelect: ((Cheese) -> Unit)? = null,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // One row per entry of ticketCheeses, in that order. An option missing from hitsByCheese
        // counts as zero hits, and a null cheese leaves every row unselected.
        for (option in ticketCheeses) {
            val hits = form.hitsByCheese[option] ?: 0
            val selected = option == cheese
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp)
                    .then(if (onSelect != null) Modifier.clickable { onSelect(option) } else Modifier),
            ) {
                // The label, percent and record columns have fixed widths and the bar takes the
                // remaining width through weight, so the bars line up across rows.
                Text(
                    option.label,
                    style = displayPx(10, FontWeight.Bold),
                    color = if (selected) RT.ink else RT.ash,
                    modifier = Modifier.width(52.dp),
                )
                Text(
                    "+${option.pct}%",
                    style = monoPx(8, tracking = 0.06f),
                    color = RT.ashDim,
                    maxLines = 1,
                    softWrap = false,
                    modifier = Modifier.width(46.dp),
                )
                // Hit-rate bar, highlighted on the chosen rung.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(9.dp)
                        .clip(Radius.sm)
                        .background(Color(0xFF93A9C4).copy(alpha = 0.14f), Radius.sm),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Bar length is this option's share of the total; 3 hits out of 12 fills 0.25
                    // of the track. A zero total gives an empty bar instead of dividing by zero.
                    val frac = if (form.total > 0) hits.toFloat() / form.total else 0f
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(frac)
                            .fillMaxHeight()
                            .clip(Radius.sm)
                            .background(
                                if (selected) {
                                    Brush.horizontalGradient(listOf(Color(0xFF5CF5A6), RT.gain))
                                } else {
                                    // Both stops are the same color, so unselected bars are flat,
                                    // while the selected bar fades from a fixed color into gain.
                                    Brush.horizontalGradient(
                                        listOf(
                                            RT.gain.copy(alpha = 0.34f),
                                            RT.gain.copy(alpha = 0.34f),
                                        ),
                                    )
                                },
                                Radius.sm,
                            ),
                    )
                }
                // The record pairs this option's hits with the total, is right-aligned, and turns
                // gain-colored on the selected row.
                Text(
                    Fmt.record(hits, form.total),
                    style = monoPx(9, tracking = 0.04f),
                    color = if (selected) RT.gain else RT.ash,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    softWrap = false,
                    modifier = Modifier
                        .width(54.dp)
                        .padding(start = 6.dp),
                )
            }
        }
    }
}

/**
 * A price path drawn against its levels: entry (butter, dashed), cheese (gain, dashed), and the
 * floor (blood, dashed) when given. Series values and levels are plotted as 0..1 fractions of the
 * plot height.
 */
@Composable
fun PriceWithLevels(
    series: List<Float>,
    entryLevel: Float,
    cheeseLevel: Float,
    floorLevel: Float?,
    up: Boolean,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(124.dp)
            .clip(Radius.md)
            .background(RT.pit.copy(alpha = 0.6f), Radius.md),
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val padPx = 8.dp.toPx()
            val rightPx = 46.dp.toPx() // gutter for the three labels
            val right = size.width - rightPx
            // plotH leaves padPx above and below the plot. Series values and levels outside 0..1
            // are pinned to those edges by the clamp in yAt.
            val plotH = size.height - padPx * 2

            // Faint quartile gridlines.
            for (q in listOf(0.25f, 0.5f, 0.75f)) {
                drawLine(
                    color = RT.ash.copy(alpha = 0.12f),
                    start = Offset(padPx, yAt(padPx, plotH, q)),
                    end = Offset(right, yAt(padPx, plotH, q)),
                    strokeWidth = 0.5.dp.toPx(),
                )
            }

            // The path, its wash and its endpoint use gain for an up trade and blood otherwise.
            val good = if (up) RT.gain else RT.blood

            // Price path, drawn in the trade's color with an under-wash and an endpoint dot.
            if (series.size > 1) {
                // Points are spaced evenly from the left pad to the gutter edge; with 5 points
                // over 200 px, each step is 50 px. A series of fewer than two points draws no path
                // and no endpoint.
                val stepX = (right - padPx) / (series.size - 1)
                val path = Path()
                path.moveTo(padPx, yAt(padPx, plotH, series[0]))
                for (i in 1 until series.size) {
                    path.lineTo(padPx + i * stepX, yAt(padPx, plotH, series[i]))
                }
                // The same closed under-area as the spaghetti median, but fading from 0.32 to 0.03
                // alpha, so the wash never fully vanishes.
                val fill = Path()
                fill.addPath(path)
                fill.lineTo(padPx + (series.size - 1) * stepX, size.height)
                fill.lineTo(padPx, size.height)
                fill.close()
                drawPath(fill, Brush.verticalGradient(listOf(good.copy(alpha = 0.32f), good.copy(alpha = 0.03f))))
                drawPath(path, good, style = Stroke(width = 2.dp.toPx()))
                // The endpoint marker is a wide translucent halo beneath a smaller solid dot, both
                // centered on the last point.
                val endX = padPx + (series.size - 1) * stepX
                val endY = yAt(padPx, plotH, series.last())
                drawCircle(good.copy(alpha = 0.22f), radius = 8.dp.toPx(), center = Offset(endX, endY))
                drawCircle(good, radius = 4.5.dp.toPx(), center = Offset(endX, endY))
            }

            // Level lines are drawn after the path so they stay visible across it. The floor line
            // appears only when a floor is given.
            drawLevel(yAt(padPx, plotH, cheeseLevel), right, padPx, RT.gain, floatArrayOf(3f, 3f))
            drawLevel(yAt(padPx, plotH, entryLevel), right, padPx, RT.butter, floatArrayOf(2f, 3f))
            if (floorLevel != null) {
                drawLevel(yAt(padPx, plotH, floorLevel), right, padPx, RT.blood, floatArrayOf(2f, 3f))
            }
        }

        // The label gutter: each level named in its own color, top to bottom cheese, entry, floor.
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(46.dp)
                .padding(start = 5.dp),
        ) {
            // Labels are stacked in a fixed order and centered vertically in the gutter rather
            // than placed at their levels' heights. Their 46 dp width matches the canvas's right
            // gutter.
            GutterLabel("CHEESE", RT.gain)
            Spacer(Modifier.height(10.dp))
            GutterLabel("ENTRY", RT.butter)
            // The floor label uses the same null check as its line, so the label never shows
            // without its level.
            if (floorLevel != null) {
                Spacer(Modifier.height(10.dp))
                GutterLabel("FLOOR", RT.blood)
            }
        }
    }
}

/**
 * One small mono caption in the given color, used for the gutter labels.
 */
@Composable
private fun GutterLabel(label: String, color: Color) {
    Text(label, style = monoPx(7, tracking = 0.12f), color = color)
}

/**
 * Draws a 1 dp horizontal dashed line at y, from the left pad to the gutter edge. The dash array
 * holds alternating on and off lengths in pixels.
 */
private fun DrawScope.drawLevel(y: Float, right: Float, padPx: Float, color: Color, dash: FloatArray) {
    drawLine(
        color = color,
        start = Offset(padPx, y),
        end = Offset(right, y),
        strokeWidth = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(dash),
    )
}
