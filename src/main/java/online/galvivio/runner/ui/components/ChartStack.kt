package online.galvivio.runner.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import online.galvivio.runner.net.Bar
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.mono

/** Visible-window bounds (bars): can't zoom closer than this many bars. */
private const val MIN_VIEW = 20
private const val PLOT_W = 347f

private val PANEL_PRICE = 256.dp
private val PANEL_HOLDERS = 72.dp
private val ROW_TICKS = 22.dp
private val GUTTER = 46.dp      // $ label gutter
private val TAG_W = 42.dp
private val TAG_H = 16.dp
private val TAG_X = 2.dp
private val LABEL_X = 4.dp

/**
 * The 3-row chart stack: price (line|OHLC) + right-edge $ gutter, holders, tick row.
 * One shared window so x maps to bar-index in every row and ticks align.
 *
 * **Zoom / pan** (price row): pinch to zoom, horizontal drag to pan along the tape —
 * applied to **all** rows together (one shared window) so the holders/ticks stay aligned.
 *
 * **Scrub** (price row): long-press-and-drag the price panel reports the nearest bar via
 * [onScrub]; the caller passes it back as [cursor]. Releasing the drag clears it ([onScrub] with null).
 *
 * **Tap** (holders row): tapping the holders panel calls [onHoldersTap].
 *
 * **Level annotations** (gutter): dashed lines in the plot plus right-gutter labels ([levels]);
 * long-press a level's label to call [onLevelLongPress]. The tail-stop trail is derived locally
 * from bar closes (see [tailLevel]).
 *
 * @param bars      OHLCV bars, ascending.
 * @param entry     the trade's average entry price — a dashed butter line + "IN" gutter tag; null hides it.
 * @param ticks     trades by bar index into [bars] (butter = mine).
 * @param ohlc      LINE vs OHLC price toggle.
 * @param nowLabel  the live tag's text.
 * @param drop      tail-stop drop %, for the derived trail.
 * @param mine      my holders count, for the butter reference line.
 * @param cursor    shared scrub bar index (null = not scrubbing): draws a hairline in the price and holders rows.
 * @param onScrub   price-row long-press drag reports the nearest bar index (null on release).
 * @param onHoldersTap  holders-row tap.
 * @param onLevelLongPress  long-press a level's gutter label.
 */
@Composable
fun ChartStack(
    bars: List<Bar>,
    entry: Double?,
    levels: List<ChartLevel>,
    ticks: List<ChartTick>,
    ohlc: Boolean,
    onOhlcChange: (Boolean) -> Unit,
    showTicks: Boolean = true,
    nowLabel: String,
    drop: Int?,
    mine: Long?,
    modifier: Modifier = Modifier,
    cursor: Int? = null,
    onScrub: (Int?) -> Unit = {},
    onHoldersTap: () -> Unit = {},
    onLevelLongPress: (ChartLevel) -> Unit = {},
) {
    // Keyed on whether any bars exist, so zoom and pan reset when the series goes from empty to
    // filled or back.
    var visible by remember(bars.size > 0) { mutableStateOf(0) }     // 0 = all (window width)
    var endOffset by remember(bars.size > 0) { mutableStateOf(-1) }  // -1 = at the live edge
    val n = bars.size
    // Capping MIN_VIEW at n keeps coerceIn's lower bound from passing its upper one, which would
    // throw. With 12 bars the range is 12..12, so vis is 12.
    val vis = if (visible <= 0) n else visible.coerceIn(MIN_VIEW.coerceAtMost(n), n)
    // A stored end is held between vis and n so the window always spans vis bars. With n = 100,
    // vis = 30 and endOffset = 10, end becomes 30 and start 0.
    val end = if (endOffset < 0) n else endOffset.coerceIn(vis, n)
    val start = (end - vis).coerceAtLeast(0)
    val windowed = if (n >= 2) bars.subList(start, end) else bars

    // A factor above 1 (pinch out) shows fewer bars: vis 100 at 1.25 becomes 80. Reaching n stores
    // 0, so the window keeps showing every bar as more arrive.
    val onZoom: (Float) -> Unit = { factor ->
        val next = (vis / factor).toInt().coerceIn(MIN_VIEW.coerceAtMost(n), n)
        visible = if (next >= n) 0 else next
    }
    // A positive dBars (drag right) moves the window toward older bars. Reaching n stores -1
    // rather than n, so later bars keep the window on the live edge.
    val onPan: (Int) -> Unit = { dBars ->
        val newEnd = (end - dBars).coerceIn(vis, n)
        endOffset = if (newEnd >= n) -1 else newEnd
    }

    Column(modifier = modifier.fillMaxWidth()) {
        PricePanel(windowed, onZoom, onPan, entry, levels, ohlc, onOhlcChange, nowLabel, drop, cursor, onScrub, onLevelLongPress)
        // Cursor indices are window-local, since onScrub works over the same windowed list passed
        // to both panels.
        HoldersPanel(windowed.map { it.holders }, mine, cursor, onHoldersTap)
        if (showTicks) {
            // Tick indices point into the full bar list. They are shifted by start and dropped
            // when outside the window, so TickRow gets window-local indices.
            val localTicks = ticks
                .mapNotNull { t -> (t.barIndex - start).takeIf { it in 0 until windowed.size }?.let { ChartTick(it, t.mine) } }
            TickRow(localTicks, windowed.size)
        }
    }
}

/**
 * The derived tail-stop level for the visible window: the highest CLOSE × (1−drop).
 * Null without a drop in 1..99, without bars, or when the highest close isn't positive.
 */
internal fun tailLevel(bars: List<Bar>, entry: Double?, drop: Int?): Double? {
    // A null drop, 0, or 100 and above all give null.
    val d = drop?.takeIf { it in 1..99 } ?: return null
    var highest: Double? = null
    // The first close seeds the max, so an all-negative series gives a negative highest and a null
    // result. Closes 2, 5, 3 with drop 20 give 5 × 0.8 = 4.0.
    for (b in bars) highest = maxOf(highest ?: b.close.toDouble(), b.close.toDouble())
    return highest?.takeIf { it > 0.0 }?.let { it * (1 - d / 100.0) }
}

/** Signed whole-percent distance of [level] from [entry], rounded half-to-even. */
internal fun levelPct(level: Double, entry: Double): String {
    // Level 112.5 over entry 100 is 12.5, which rounds to "+12%". Level 87.5 gives "-12%", and
    // zero prints as "+0%".
    val pct = Math.rint((level / entry - 1.0) * 100.0).toInt()
    return "${if (pct >= 0) "+" else ""}$pct%"
}

@Composable
private fun PricePanel(
    bars: List<Bar>, onZoom: (Float) -> Unit, onPan: (Int) -> Unit,
    entry: Double?, levels: List<ChartLevel>,
    ohlc: Boolean, onOhlcChange: (Boolean) -> Unit, nowLabel: String, drop: Int?,
    cursor: Int?, onScrub: (Int?) -> Unit, onLevelLongPress: (ChartLevel) -> Unit,
) {
    // The tail-stop level joins the level set (one source for gutter + domain);
    // the floor levels are dropped while it is live.
    val liveTail = tailLevel(bars, entry, drop)
    // The tail label is a percentage from entry, so the tail replaces the floor levels only when
    // entry is known.
    val panelLevels = if (liveTail != null && entry != null)
        levels.filterNot { it.kind == "floor" } +
            ChartLevel("tail", liveTail, levelPct(liveTail, entry), RT.blood)
    else levels
    // Built from panelLevels so the tail level also widens the domain.
    val (lo, hi) = priceDomain(bars, entry, panelLevels)
    // priceDomain returns hi > lo, but for very large prices lo + 1f can round back to lo in
    // Float. The fallback keeps the division finite.
    val range = (hi - lo).takeIf { it > 0f } ?: 1f
    // The gesture block outlives recompositions with the same window size, so it reads the latest
    // onPan, which counts from the window's current end.
    val panNow by rememberUpdatedState(onPan)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(PANEL_PRICE),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                // pinch = zoom; horizontal drag = pan. Pan accumulates in px → whole bars.
                .pointerInput(bars.size) {
                    // Sub-bar movement builds up here across events, so slow drags still pan. It
                    // resets when the detector restarts on a new window size.
                    var panPx = 0f
                    detectTransformGestures { _, pan, zoom, _ ->
                        if (bars.size < 2) return@detectTransformGestures
                        if (zoom != 1f) onZoom(zoom)
                        panPx += pan.x
                        // Bar spacing matches xAt. At 300 px over 31 bars that is 10 px per bar,
                        // so a 25 px drag pans 2 bars and carries 5 px into the next event.
                        val barPx = size.width / (bars.size - 1).coerceAtLeast(1)
                        // toInt truncates toward zero, so the carried remainder keeps the drag's
                        // sign.
                        val whole = (panPx / barPx).toInt()
                        if (whole != 0) {
                            panNow(whole)
                            panPx -= whole * barPx
                        }
                    }
                }
                // long-press-drag scrub: crosshair on the nearest bar.
                .pointerInput(bars.size) {
                    // A long press comes first, so plain drags stay with the pan detector on the
                    // same box. Release and cancel both report null. The index is truncated: a
                    // finger 0.9 of a spacing past bar 4 still reports 4.
                    detectDragGesturesAfterLongPress(
                        onDragEnd = { onScrub(null) },
                        onDragCancel = { onScrub(null) },
                        onDrag = { change, _ ->
                            if (bars.size < 2) return@detectDragGesturesAfterLongPress
                            val frac = (change.position.x / size.width).coerceIn(0f, 1f)
                            onScrub((frac * (bars.size - 1)).toInt())
                        },
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // With fewer than two bars the canvas stays blank and the "NO BARS YET" text covers
            // it.
            if (bars.size < 2) return@Canvas
            // dashed level lines (the tail is drawn as its own trail below).
            panelLevels.forEach { lv ->
                if (lv.kind == "tail") return@forEach
                val y = priceToY(hi, range, lv.price.toFloat())
                // Lines outside the canvas, or with a non-finite y, are skipped rather than
                // clipped.
                if (!y.isInfinite() && !y.isNaN() && y in 0f..size.height) drawLine(
                    lv.color.copy(alpha = 0.8f), Offset(0f, y), Offset(size.width, y),
                    strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(2f, 4f)),
                )
            }
            entry?.let {
                val y = priceToY(hi, range, it.toFloat())
                if (!y.isInfinite() && !y.isNaN() && y in 0f..size.height) drawLine(
                    RT.butter.copy(alpha = 0.6f), Offset(0f, y), Offset(size.width, y),
                    strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(1f, 4f)),
                )
            }
            if (ohlc) drawCandles(bars, { barX(bars, it) }, { priceToY(hi, range, it) })
            else drawPriceLine(bars, { barX(bars, it) }, { priceToY(hi, range, it) })
            // derived tail-stop trail: drawn once the running high close reaches entry × 1.06.
            if (liveTail != null && entry != null && drop != null) {
                val dropFrac = drop / 100.0
                val path = Path(); var high = 0.0; var started = false
                bars.forEachIndexed { i, b ->
                    high = maxOf(high, b.close.toDouble())
                    // Points start only once the running high close is 6% over entry. With entry
                    // 100, the first point is the first bar closing at 106 or more.
                    if (!(high < entry * 1.06)) {
                        // The trail sits at high × (1 − drop), as tailLevel does. With high 120
                        // and drop 25 that is 90.
                        val y = priceToY(hi, range, (high * (1.0 - dropFrac)).toFloat())
                        if (!started) { path.moveTo(barX(bars, i), y); started = true } else path.lineTo(barX(bars, i), y)
                    }
                }
                // If no bar reached the threshold the path stays empty and nothing shows.
                drawPath(path, RT.blood, style = Stroke(width = 1.5f))
            }
            // live marker at the last close.
            drawCircle(RT.ink, 3f, Offset(barX(bars, bars.lastIndex), priceToY(hi, range, bars.last().close)))
            // scrub crosshair
            if (cursor != null && cursor in bars.indices) {
                val cx = barX(bars, cursor)
                drawLine(RT.ash.copy(alpha = 0.55f), Offset(cx, 0f), Offset(cx, size.height), strokeWidth = 1f)
                drawCircle(
                    RT.ink, 3.5f,
                    Offset(cx, priceToY(hi, range, bars[cursor].close)),
                )
            }
        }
        if (bars.size < 2) {
            Text(
                "NO BARS YET", modifier = Modifier.align(Alignment.Center),
                color = RT.ashDim, style = mono(9, letterSpacing = 0.14f),
            )
        }
        // LINE | OHLC toggle pill overlaying the top-left.
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 12.dp, top = 8.dp)
                .clip(RoundedCornerShape(10.dp))
                    .background(RT.void)
                    .border(1.dp, RT.rail, RoundedCornerShape(10.dp)),
        ) {
            listOf("LINE" to false, "OHLC" to true).forEach { (label, value) ->
                val on = ohlc == value
                Text(
                    label,
                    modifier = Modifier
                        .background(if (on) RT.ink else Color.Transparent)
                        .clickable { onOhlcChange(value) }
                        .padding(horizontal = 9.dp, vertical = 3.dp),
                    color = if (on) RT.void else RT.ashDim,
                    style = mono(9, letterSpacing = 0.08f),
                )
            }
        }
        }
        // $ gutter: level labels at their prices, the IN entry tag, and the live price
        // pinned to the last close. A separate column so labels never overlap the plot.
        PriceGutter(bars, Pair(lo, hi), panelLevels, entry, nowLabel, onLevelLongPress)
    }
}

/** $ gutter column: long-press level labels, IN entry, live price — all anchored to the plot.
 * A non-positive entry mounts no IN tag. */
@Composable
private fun PriceGutter(
    bars: List<Bar>, domain: Pair<Float, Float>, levels: List<ChartLevel>, entry: Double?,
    nowLabel: String, onLevelLongPress: (ChartLevel) -> Unit,
) {
    val (lo, hi) = domain
    val range = (hi - lo).takeIf { it > 0f } ?: 1f
    Box(modifier = Modifier.width(GUTTER).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
        // Gutter labels show only when the plot draws, that is with two or more bars.
        if (bars.size >= 2) {
            levels.forEach { lv ->
                // long-press a label → onLevelLongPress
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .offset(LABEL_X, priceGutterY(hi, range, lv.price) - 8.dp)
                        .height(16.dp)
                        .pointerInput(lv.kind) { detectTapGestures(onLongPress = { onLevelLongPress(lv) }) },
                    contentAlignment = Alignment.CenterStart,
                ) { Text(lv.label, color = lv.color, style = mono(10, letterSpacing = 0.02f), maxLines = 1) }
            }
            if (entry != null && entry > 0) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .offset(LABEL_X, priceGutterY(hi, range, entry) - 8.dp)
                        .height(16.dp), contentAlignment = Alignment.CenterStart,
                ) {
                    Text("IN", color = RT.butter.copy(alpha = 0.7f), style = mono(10, letterSpacing = 0.02f))
                }
            }
            // The live price tag, pinned to the last close.
            if (bars.isNotEmpty()) {
                LiveTag(nowLabel, RT.ink, priceGutterY(hi, range, bars.last().close.toDouble()))
            }
        }
    }
}

/** y (from the gutter Box's top) of [price] along the PANEL_PRICE height, clamped to the panel. */
private fun priceGutterY(top: Float, range: Float, price: Double): Dp =
    PANEL_PRICE * ((top - price.toFloat()) / range).coerceIn(0f, 1f)

/** The shared tag painted centered at [y] in a right gutter. [text] is the tag label
 * (live price / holders count), [bg] its fill, [y] its height inside the gutter Box. */
@Composable
private fun BoxScope.LiveTag(text: String, bg: Color, y: Dp) {
    Box(
        modifier = Modifier
            .align(Alignment.TopStart)
            .offset(TAG_X, y - TAG_H / 2)
            .size(width = TAG_W, height = TAG_H)
            .clip(RoundedCornerShape(3.dp))
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text, color = RT.void, maxLines = 1,
            style = mono(10, FontWeight.SemiBold, 0.02f),
        )
    }
}

@Composable
private fun HoldersPanel(holders: List<Long?>, mine: Long?, cursor: Int?, onTap: () -> Unit) {
    // Holders series; nulls are gaps (no interpolation). Latest value tagged in the right gutter.
    val known = holders.filterNotNull()
    // With fewer than two non-null values, no series is drawn and the gutter tags are hidden.
    val hasData = known.size >= 2
    // Without mine, the MAX and MIN sentinels drop out of minOf and maxOf. With values 100..150
    // and mine 90, lo is 90.
    val lo = if (hasData) minOf(known.min(), mine ?: Long.MAX_VALUE).toFloat() else 0f
    val hi = if (hasData) maxOf(known.max(), mine ?: Long.MIN_VALUE).toFloat() else 1f
    // The margin is 20% of the span, at least 1 so a flat series still has height. For 90..150:
    // pad 12, top 162, bottom 82.8, range 79.2.
    val pad = ((hi - lo) * 0.2f).coerceAtLeast(1f)
    val top = hi + pad
    // The bottom margin is 0.6 of the top one.
    val range = (top - (lo - pad * 0.6f)).takeIf { it > 0f } ?: 1f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(PANEL_HOLDERS)
            // the whole row is tappable
            .pointerInput(Unit) { detectTapGestures { onTap() } },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Box = canvas (weight 1) + label gutter, side by side so labels
        // sit in the right gutter, never over the plot.
        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            if (!hasData) return@Canvas
            val n = holders.size
            // dashed butter line at my holders count.
            mine?.let {
                val y = priceToY(top, range, it.toFloat())
                drawLine(
                    RT.butter.copy(alpha = 0.6f), Offset(0f, y), Offset(size.width, y),
                    strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(1f, 4f)),
                )
            }
            val line = Path(); val area = Path(); var started = false; var tx = 0f
            // A null is skipped and the next value joins the previous one with a straight segment,
            // so the line runs across the gap.
            holders.forEachIndexed { i, count ->
                if (count == null) return@forEachIndexed
                // n counts null slots too, so each value's x matches its bar's x in the price row.
                tx = xAt(i, n, size.width); val y = priceToY(top, range, count.toFloat())
                if (!started) {
                    line.moveTo(tx, y)
                    area.moveTo(tx, size.height); area.lineTo(tx, y)
                    started = true
                } else { line.lineTo(tx, y); area.lineTo(tx, y) }
            }
            // tx holds the last non-null x, so the fill closes there even when trailing values are
            // null.
            area.lineTo(tx, size.height); area.close()   // close at the last non-null x
            drawPath(area, RT.cyan, alpha = 0.10f)
            drawPath(line, RT.cyan, style = Stroke(width = 1.5f))
            // end-dot at the series' last non-null value
            val last = holders.indexOfLast { it != null }
            // last points at a non-null slot, so the !! on holders[last] holds.
            if (last >= 0) drawCircle(
                RT.cyan, 2.5f, Offset(xAt(last, n, size.width), priceToY(top, range, holders[last]!!.toFloat())),
            )
            // scrub crosshair (the shared cursor) — vertical hairline.
            if (cursor != null && cursor < holders.size && holders[cursor] != null) {
                val cx = xAt(cursor, n, size.width)
                drawLine(RT.ash.copy(alpha = 0.4f), Offset(cx, 0f), Offset(cx, size.height), strokeWidth = 1f)
            }
        }
        Text(
            if (hasData) "HOLDERS" else "HOLDERS · NO SERIES", modifier = Modifier.align(Alignment.TopStart).padding(start = 12.dp, top = 6.dp),
            color = RT.ashDim, style = mono(9, letterSpacing = 0.14f),
        )
        }
        Box(modifier = Modifier.width(GUTTER).fillMaxHeight()) {
            if (hasData) {
                // The "IN" tag at my holders count, level with the dashed line on the plot.
                // Drawn first so the cyan latest-value tag reads on top.
                mine?.let { m ->
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .offset(LABEL_X, holdersY(top, range, m) - 8.dp)
                            .height(16.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Text("IN", color = RT.butter.copy(alpha = 0.7f), style = mono(10, letterSpacing = 0.02f))
                    }
                }
                // known.last() is the latest non-null count. "%,d" groups digits per the default
                // locale, so 12345 shows as "12,345" in English locales.
                LiveTag("%,d".format(known.last()), RT.cyan, holdersY(top, range, known.last()))
            }
        }
    }
}

/**
 * Same mapping as priceToY over PANEL_HOLDERS, clamped so the tags stay inside the panel.
 */
private fun holdersY(top: Float, range: Float, v: Long): Dp =
    PANEL_HOLDERS * ((top - v.toFloat()) / range).coerceIn(0f, 1f)

@Composable
private fun TickRow(ticks: List<ChartTick>, barCount: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(ROW_TICKS),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Box = canvas + invisible gutter: this row's canvas is the price canvas width
        // (full − GUTTER), so xAt maps bar-index to the same x as the line above.
        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            if (barCount < 2) return@Canvas
            ticks.forEach { t ->
            if (t.barIndex !in 0 until barCount) return@forEach
            // The 5 dp floor keeps the first bar's triangle from being cut at the left edge.
            val tx = maxOf(5f * density, xAt(t.barIndex, barCount, size.width))   // keep the glyph off the left edge
            // triangle: butter = mine, ash = others.
            val tri = Path(); val ts = 4f * density
            // The triangle has an 8 dp base sitting 2 dp above the bottom, with its apex 9 dp up.
            tri.moveTo(tx - ts, size.height - 2f * density); tri.lineTo(tx + ts, size.height - 2f * density); tri.lineTo(tx, size.height - 9f * density); tri.close()
            drawPath(
                tri,
                color = if (t.mine) RT.butter else RT.ashDim,
            )
            }
        }
        }
        // Spacer reserving the GUTTER, so this row's canvas width matches the price/holders rows.
        Spacer(modifier = Modifier.width(GUTTER))
    }
}

/** Price domain widened to include entry and levels (so the level lines are on-canvas). */
private fun priceDomain(bars: List<Bar>, entry: Double?, levels: List<ChartLevel>): Pair<Float, Float> {
    var lo = bars.minOfOrNull { it.low } ?: 0f
    var hi = bars.maxOfOrNull { it.high } ?: 1f
    entry?.let { if (it > 0) lo = minOf(lo, (it * 0.86).toFloat()) }   // 14% headroom below entry
    levels.forEach { lv ->
        lo = minOf(lo, (lv.price * 0.97).toFloat())
        hi = maxOf(hi, (lv.price * 1.08).toFloat())
    }
    // A flat series, where every high equals every low, gets a one-unit span.
    if (hi <= lo) hi = lo + 1f
    return Pair(lo, hi)
}

/** A LINE series: faint ink fill down to the baseline + ink stroke through every close. */
private fun DrawScope.drawPriceLine(bars: List<Bar>, x: (Int) -> Float, y: (Float) -> Float) {
    val line = Path(); val area = Path()
    bars.forEachIndexed { i, b ->
        val px = x(i); val py = y(b.close)
        if (i == 0) {
            line.moveTo(px, py)
            area.moveTo(px, size.height); area.lineTo(px, py)
        } else { line.lineTo(px, py); area.lineTo(px, py) }
    }
    area.lineTo(x(bars.lastIndex), size.height)
    area.close()
    drawPath(area, RT.ink, alpha = 0.05f)
    drawPath(line, RT.ink, style = Stroke(width = 1.5f))
}

/** OHLC candlesticks: a high–low wick plus an open–close body per bar, gain or blood colored. */
private fun DrawScope.drawCandles(bars: List<Bar>, x: (Int) -> Float, y: (Float) -> Float) {
    // The body width is the per-bar slot less 3 px, held to 3..12 px. At 300 px, 20 bars give 12
    // and 100 bars give 3.
    val w = maxOf(3f, size.width / bars.size - 3f).coerceAtMost(12f)
    bars.forEachIndexed { i, b ->
        val cx = x(i)
        val up = b.close >= b.open
        val col = if (up) RT.gain else RT.blood
        drawLine(col, Offset(cx, y(b.high)), Offset(cx, y(b.low)), strokeWidth = 1f)
        val top = y(maxOf(b.open, b.close)); val bottom = y(minOf(b.open, b.close))
        // The body is at least 1.5 px tall, so a bar whose open equals its close still shows.
        drawRect(col, Offset(cx - w / 2, top), Size(w, (bottom - top).coerceAtLeast(1.5f)))
    }
}

// ── coordinate helpers ──
private fun xAt(i: Int, n: Int, width: Float): Float = if (n < 2) 0f else i * (width / (n - 1))
// DrawScope-scoped wrappers (read `size` off the receiver).
private fun DrawScope.priceToY(top: Float, range: Float, price: Float): Float = (top - price) / range * size.height
/**
 * xAt puts every point at x = 0 below two bars, avoiding a division by zero. Width 300, n 31, i 10
 * gives 100. priceToY maps top to 0 and top − range to the bottom edge.
 */
private fun DrawScope.barX(bars: List<Bar>, i: Int): Float = xAt(i, bars.size, size.width)
