/*
 * Draws a bottom drawer that lists runner cards, splits them into live cards (secondsLeft above
 * zero) and off-clock cards, and lets the user pick one, clear all, or dismiss. It also holds the
 * helpers that prune and order that list. StackSheet rebuilds the live and off lists from the
 * queue on each composition and keeps the selected filter plus a one-second wall-clock value that
 * it passes to every StackRow. Each StackRow counts down from its own anchored end time and takes
 * market cap from PitFeed when it has a value. dedupeByCard and capStack are plain list functions,
 * and capStack always runs dedupeByCard before trimming to STACK_CAP. UndoToast draws a standalone
 * bar showing a cleared count and an undo action.
 */
package online.galvivio.runner.ui.peek

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.Runner
import online.galvivio.runner.net.PitFeed
import online.galvivio.runner.ui.components.TokenAvatar
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.display
import online.galvivio.runner.ui.theme.mono
import java.time.OffsetDateTime
import kotlin.math.round

/** Scaled bottom drawer listing the runner stack. */

// ─── Scale helpers ────────────────────────────────────────────────────────────

/** Scales a dp value by [scale]. */
fun Number.sdp(scale: Float): Dp = (this.toFloat() * scale).dp

/** Scales a sp value by [scale], rounded to the nearest whole size. */
fun Number.ssp(scale: Float): Int = round(this.toFloat() * scale).toInt()

/**
 * The extension Number.sdp(Float) already compiles to a static sdp(Number, float) on the JVM, so
 * this plain overload needs a different JVM name to avoid a platform declaration clash.
 */
@JvmName("sdpOf")
fun sdp(v: Number, scale: Float) = v.sdp(scale)

/**
 * Same JVM-name reason as sdpOf, because the ssp extension has the identical JVM signature.
 */
@JvmName("sspOf")
fun ssp(v: Number, scale: Float) = v.ssp(scale)

/**
 * Reactive scale from the screen width: 1.0 at 300dp, clamped to 0.8–2.0.
 */
@Composable
fun stackScale(): Float {
    // Reading LocalConfiguration makes callers recompose when the screen width changes. Worked
    // values: 360dp gives 1.2, 200dp gives 0.667 clamped up to 0.8, and 700dp gives 2.33 clamped
    // down to 2.0.
    val width = LocalConfiguration.current.screenWidthDp
    return (width / 300f).coerceIn(0.8f, 2.0f)
}

// ─── STACK_CAP ────────────────────────────────────────────────────────────────

/** Max cards kept in the stack by [capStack]. */
const val STACK_CAP = 24

// ─── % since fire ─────────────────────────────────────────────────────────────

/** % change from the market cap at fire to now; null when either is missing, non-positive or NaN. */
private fun pctSinceFire(atFire: Double?, now: Double?): Double? {
    // NaN fails every comparison, so the <= 0 checks alone would let NaN through, and the explicit
    // isNaN calls are needed. Example: atFire 50,000 and now 75,000 give (1.5 − 1) × 100 = 50.
    if (atFire == null || now == null || atFire <= 0 || now <= 0 || atFire.isNaN() || now.isNaN()) return null
    return (now / atFire - 1.0) * 100.0
}

// ─── firedAtMs sort key ───────────────────────────────────────────────────────

/** Sort key from [Runner.firedAt]; Long.MIN_VALUE when missing or unparseable. */
fun firedAtMs(r: Runner): Long {
    // Long.MIN_VALUE makes undated runners sort last under sortedByDescending and lose every date
    // comparison in dedupeByCard.
    val iso = r.firedAt ?: return Long.MIN_VALUE
    return try {
        // OffsetDateTime.parse needs ISO-8601 text with an offset, such as a trailing Z or +02:00.
        // Text without an offset throws and falls into the catch.
        OffsetDateTime.parse(iso).toInstant().toEpochMilli()
    } catch (_: Exception) {
        Long.MIN_VALUE
    }
}

// ─── StackSheet ───────────────────────────────────────────────────────────────

/**
 * Bottom sheet drawer for the runner stack.
 *
 * A panel anchored to the bottom with a semi-transparent scrim behind it. Tapping the scrim
 * or the drag handle calls [onDismiss].
 *
 * - LIVE/OFF/ALL filter with counts (default ALL).
 * - Live section: soonest-to-end first (secondsLeft ascending).
 * - OFF CLOCK section: most recent first (newest firedAtMs first).
 * - Header: "THE STACK" label + subtitle with counts + CLEAR ALL button.
 */
@Composable
fun StackSheet(
    queue: List<Runner>,
    onPick: (Runner) -> Unit,
    onClearAll: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every composable here calls stackScale itself rather than receiving the scale, so each one
    // follows width changes on its own.
    val s = stackScale()
    // Plain remember, not rememberSaveable, so the filter returns to ALL whenever the sheet leaves
    // composition or the activity is recreated.
    var filter by remember { mutableStateOf(StackFilter.ALL) }
    // This single clock value is passed to every row, so all countdowns step together on one tick
    // and no row needs its own timer.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // 1 s wall-clock tick for the local countdowns
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts once when the sheet enters composition and is cancelled when
        // it leaves. delay throws on cancellation, so the loop ends even without the isActive
        // check.
        while (isActive) {
            delay(1_000)
            nowMs = System.currentTimeMillis()
        }
    }

    // Every runner lands in exactly one list: live if secondsLeft > 0, off otherwise. sortedBy is
    // stable, so runners with equal secondsLeft keep their queue order.
    val live = queue.filter { it.secondsLeft > 0 }.sortedBy { it.secondsLeft }
    // firedAtMs parses the date string again on each comparison. Undated or unparseable runners
    // sink to the bottom of the off list.
    val off = queue.filter { it.secondsLeft <= 0 }.sortedByDescending { firedAtMs(it) }

    // The next card to drop = soonest live runner
    val nextId = live.firstOrNull()?.id

    // ALL concatenates live before off, so live cards always sit above off-clock ones, and the two
    // orderings are kept rather than merged.
    val visible = when (filter) {
        StackFilter.LIVE -> live
        StackFilter.OFF  -> off
        StackFilter.ALL  -> live + off
    }

    // ── Scrim + panel ────────────────────────────────────────────────────────
    Box(modifier = modifier.fillMaxSize()) {
        // Scrim — tap to dismiss
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF03060B).copy(alpha = 0.62f))
                .clickable(onClick = onDismiss),
        )

        // Panel — anchored to bottom, occupying 86% of the height
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(0.86f)
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(
                    Brush.verticalGradient(listOf(Color(0xFF15243A), Color(0xFF0B1220))),
                    RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                )
                .border(BorderStroke(1.dp, RT.butter.copy(alpha = 0.45f)), RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .pointerInput(Unit) {}
                .padding(horizontal = 14.sdp(s)),
        ) {
            // Drag handle — 34×3 pill, tappable to dismiss
            Box(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .align(Alignment.CenterHorizontally)
                    .width(34.sdp(s))
                    .height(3.sdp(s))
                    .background(RT.rail, RoundedCornerShape(2.dp))
                    .clickable(onClick = onDismiss),
            )

            Spacer(Modifier.height(11.dp))

            // Header row: title + subtitle + CLEAR ALL
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Title + subtitle
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "THE STACK",
                        style = mono(size = 7.5.ssp(s), weight = FontWeight.SemiBold, tracking = 0.2f),
                        color = RT.butter,
                    )
                    Spacer(Modifier.height(2.dp))
                    // queue.size counts every card, including off-clock ones, while live.size
                    // counts only running ones. For example, 5 cards with 2 live reads "5 WAITING
                    // · 2 ON THE CLOCK".
                    Text(
                        "${queue.size} WAITING · ${live.size} ON THE CLOCK",
                        style = mono(size = 6.5.ssp(s)),
                        color = RT.ashDim,
                    )
                }

                // CLEAR ALL — only when non-empty
                if (queue.isNotEmpty()) {
                    // onClearAll fires straight from the tap with no confirmation step. The button
                    // is not composed at all for an empty queue.
                    Box(
                        modifier = Modifier
                            .height(22.sdp(s))
                            .clip(RoundedCornerShape(5.sdp(s)))
                            .border(BorderStroke(1.dp, RT.blood.copy(alpha = 0.5f)), RoundedCornerShape(5.sdp(s)))
                            .clickable(onClick = onClearAll)
                            .padding(horizontal = 8.sdp(s)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "CLEAR ALL",
                            style = mono(size = 6.5.ssp(s), weight = FontWeight.Normal, tracking = 0.12f),
                            color = RT.blood,
                        )
                    }
                }

            }

            Spacer(Modifier.height(9.dp))

            // Filter chips — LIVE · OFF · ALL  (default ALL)
            Row(horizontalArrangement = Arrangement.spacedBy(4.sdp(s))) {
                // Because live and off partition the queue, the ALL count equals LIVE plus OFF.
                // Selecting a chip only changes local filter state; the queue itself is untouched.
                FilterChip(
                    label = "LIVE",
                    count = live.size,
                    selected = filter == StackFilter.LIVE,
                    modifier = Modifier.weight(1f),
                    onClick = { filter = StackFilter.LIVE },
                )
                FilterChip(
                    label = "OFF",
                    count = off.size,
                    selected = filter == StackFilter.OFF,
                    modifier = Modifier.weight(1f),
                    onClick = { filter = StackFilter.OFF },
                )
                FilterChip(
                    label = "ALL",
                    count = queue.size,
                    selected = filter == StackFilter.ALL,
                    modifier = Modifier.weight(1f),
                    onClick = { filter = StackFilter.ALL },
                )
            }

            Spacer(Modifier.height(4.dp))

            // Card list / empty state
            if (visible.isEmpty()) {
                // The empty state depends on the filter, not on the queue. With only off-clock
                // cards, choosing LIVE shows "NOTHING ON THE CLOCK" even though the stack holds
                // cards.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 30.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    val emptyLabel = when (filter) {
                        StackFilter.LIVE -> "NOTHING ON THE CLOCK"
                        StackFilter.OFF  -> "NOTHING OFF THE CLOCK"
                        StackFilter.ALL  -> "THE STACK IS EMPTY"
                    }
                    Text(emptyLabel, style = mono(size = 8, tracking = 0.14f), color = RT.ashDim)
                }
            } else {
                // weight(1f) gives the list whatever panel height the header and chips leave, and
                // it scrolls within that space.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 16.sdp(s)),
                ) {
                    // Keying by id keeps each row's saved end time attached to its runner when the
                    // list reorders. LazyColumn requires these keys to be unique within visible
                    // and fails on duplicates.
                    items(visible, key = { it.id }) { r ->
                        StackRow(
                            runner = r,
                            nowMs = nowMs,
                            isNext = r.id == nextId,
                            onClick = { onPick(r) },
                        )
                    }
                }
            }
        }
    }
}

// ─── FilterChip ───────────────────────────────────────────────────────────────

// "LIVE 1" chip — selected: butter 0.12 bg + butter border/text; unselected: rail border + ashDim text
@Composable
private fun FilterChip(
    label: String,
    count: Int,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The chip reads its own scale, so its height, corner radius and text size follow the same
    // 0.8–2.0 range as the sheet.
    val s = stackScale()
    Box(
        modifier = modifier
            .height(20.sdp(s))
            .clip(RoundedCornerShape(5.sdp(s)))
            .background(
                if (selected) RT.butter.copy(alpha = 0.12f) else Color.Transparent,
                RoundedCornerShape(5.sdp(s)),
            )
            .border(
                BorderStroke(1.dp, if (selected) RT.butter else RT.rail),
                RoundedCornerShape(5.sdp(s)),
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The count is baked into the label, so "LIVE 3" shows the number regardless of which
        // filter is selected.
        Text(
            "$label $count",
            style = mono(size = 6.5.ssp(s), weight = FontWeight.Normal, tracking = 0.08f),
            color = if (selected) RT.butter else RT.ashDim,
        )
    }
}

// ─── StackRow ─────────────────────────────────────────────────────────────────

@Composable
private fun StackRow(
    runner: Runner,
    nowMs: Long,
    isNext: Boolean,
    onClick: () -> Unit,
) {
    val s = stackScale()
    // Off-clock status comes from the server's secondsLeft, not from the local countdown. A live
    // row whose local timer reaches zero stays live until a new secondsLeft arrives.
    val isOffClock = runner.secondsLeft <= 0
    val dim = if (isOffClock) 0.72f else 1.0f

    // End time is captured once per id/secondsLeft, then counted down against the shared ticker.
    val endMs = rememberSaveable(runner.id, runner.secondsLeft) {
        // The key includes secondsLeft, so every server update with a new value re-anchors the end
        // time. Example: secondsLeft 90 at time T gives endMs = T + 90,000, and a tick at T +
        // 30,000 shows 60.
        System.currentTimeMillis() + runner.secondsLeft * 1_000L
    }
    // Integer division truncates, so 1,500 ms left shows 1. An end time in the past is floored at
    // 0 rather than going negative.
    val sec = ((endMs - nowMs) / 1_000L).coerceAtLeast(0L).toInt()

    // Reading the feed revision subscribes this row to live feed updates.
    PitFeed.rev[runner.mint]

    // Marketcap: prefer live feed, fall back to server snapshot
    val liveCap = PitFeed.mcap[runner.mint]
    // The feed value wins whenever it is non-null. The percentage below is recomputed from this
    // chosen cap and falls back to the server's pctSinceFire only when pctSinceFire rejects the
    // inputs.
    val cap = liveCap ?: runner.mcapUsd

    // % since fire: computed from live cap, else the server's value
    val nowPct = pctSinceFire(runner.mcapUsdAtFire, cap) ?: runner.pctSinceFire

    // The outer column stacks the tappable row above a one-pixel divider, so the divider is not
    // part of the click target.
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = 7.sdp(s)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Token avatar
            Box(modifier = Modifier.alpha(dim), contentAlignment = Alignment.TopStart) {
                // The pixel size truncates instead of rounding, so at scale 1.2, 24 × 1.2 = 28.8
                // becomes 28.
                TokenAvatar(symbol = runner.symbol, size = (24 * s).toInt(), mint = runner.mint)
            }

            Spacer(Modifier.width(8.sdp(s)))

            // Symbol + UP NEXT / OFF CLOCK badges + "FIRED <mcap at fire>"
            Column(modifier = Modifier.weight(1f)) {
                // The symbol text has no weight, so the badges follow right after it instead of
                // being pushed to the end of the row.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Fallback symbols are shown without the "$" prefix
                    Text(
                        if (runner.symbolFallback) runner.symbol else "$" + runner.symbol,
                        style = display(size = 11.5.ssp(s), weight = FontWeight.Bold),
                        color = RT.ink.copy(alpha = dim),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )

                    // UP NEXT badge — magenta background
                    if (isNext) {
                        // Only the row whose id matches nextId, the first live runner by
                        // secondsLeft, gets this badge. Off-clock rows never do, and no row does
                        // when nothing is live.
                        Spacer(Modifier.width(5.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(3.sdp(s)))
                                .background(RT.magenta, RoundedCornerShape(3.sdp(s)))
                                .padding(horizontal = 5.sdp(s), vertical = 2.sdp(s)),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Text(
                                "UP NEXT",
                                style = mono(size = 6.5.ssp(s), weight = FontWeight.Medium, tracking = 0.1f),
                                color = Color(0xFF0B0508),
                            )
                        }
                    }

                    // OFF CLOCK badge — cyan
                    if (isOffClock) {
                        // An off-clock row never also shows UP NEXT, because nextId is taken from
                        // the live list only.
                        Spacer(Modifier.width(5.dp))
                        Text(
                            "OFF CLOCK",
                            style = mono(size = 6.ssp(s), tracking = 0.1f),
                            color = RT.cyan,
                        )
                    }
                }

                Spacer(Modifier.height(2.sdp(s)))

                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        "FIRED ",
                        style = mono(size = 6.5.ssp(s), tracking = 0.06f),
                        color = RT.ashDim.copy(alpha = dim),
                        maxLines = 1,
                    )
                    // This shows the snapshot cap at fire, which never changes with the feed,
                    // unlike the live cap in the right-hand column.
                    Text(
                        Fmt.usd(runner.mcapUsdAtFire),
                        style = mono(size = 6.5.ssp(s), weight = FontWeight.Medium, tracking = 0.06f),
                        color = RT.butter.copy(alpha = dim),
                        maxLines = 1,
                    )
                }
            }

            Spacer(Modifier.width(8.sdp(s)))

            // Live mcap + % since fire
            Column(horizontalAlignment = Alignment.End) {
                // Shows the cap chosen above, feed first and then the server snapshot.
                Text(
                    Fmt.usd(cap),
                    style = display(size = 11.5.ssp(s), weight = FontWeight.Bold),
                    color = RT.ink.copy(alpha = dim),
                )
                Spacer(Modifier.height(1.dp))
                // A value of exactly zero is colored as a gain, because the test is >= 0.
                if (nowPct != null) {
                    Text(
                        "${Fmt.pct(nowPct)} SINCE FIRE",
                        style = mono(size = 6.5.ssp(s), tracking = 0.06f),
                        color = (if (nowPct >= 0) RT.gain else RT.blood).copy(alpha = dim),
                        maxLines = 1,
                    )
                } else {
                    // A dash appears when no percentage can be computed from either source, for
                    // example when the cap at fire is missing or zero and the server value is
                    // null.
                    Text(
                        "— SINCE FIRE",
                        style = mono(size = 6.5.ssp(s), tracking = 0.06f),
                        color = RT.ashDim.copy(alpha = dim),
                    )
                }
            }

            Spacer(Modifier.width(8.sdp(s)))

            // Countdown — a dash once off the clock
            Box(
                modifier = Modifier.width(30.sdp(s)),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // Off-clock rows show a dash whatever sec is. Live rows are formatted from the
                // locally ticking seconds.
                val countdownStr = if (isOffClock) "—" else Fmt.countdown(sec)
                // Red only from 15 down to 1 second. At 0 the text returns to ink, so a live row
                // at 12 is red and one at 0 is not.
                val sColor = if (sec in 1..15) RT.blood else RT.ink
                Text(
                    countdownStr,
                    style = display(size = 12.ssp(s), weight = FontWeight.Bold),
                    color = sColor.copy(alpha = dim),
                )
            }
        }

        // Bottom rule — rail at 0.6, height 1dp
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(RT.rail.copy(alpha = 0.6f)),
        )
    }
}

// ─── dedupeByCard ─────────────────────────────────────────────────────────────

/**
 * One card per chain+mint (or per id when the mint is blank).
 * A live card beats an off-clock one; otherwise the later fire is kept.
 */
fun dedupeByCard(queue: List<Runner>): List<Runner> {
    // LinkedHashMap keeps each key at the position of its first occurrence. A later winner
    // replaces the value but takes over the earlier slot.
    val byCard = LinkedHashMap<String, Runner>()
    for (r in queue) {
        // Runners with a blank mint are keyed by id alone, so they never merge with mint-keyed
        // cards even when the chain matches.
        val key = if (r.mint.isNotBlank()) "${r.chain}|${r.mint}" else r.id
        val prev = byCard[key]
        if (prev != null) {
            val rLive = r.secondsLeft > 0
            val prevLive = prev.secondsLeft > 0
            // When live status differs, the live card wins. Otherwise the earlier fire loses, and
            // ties go to the later entry. Example: prev fired 10:05 and r fired 10:00, both off,
            // so prev is kept. Two undated cards tie at MIN_VALUE and r wins.
            val keepPrev = if (rLive != prevLive) r.secondsLeft <= 0 else firedAtMs(r) < firedAtMs(prev)
            byCard[key] = if (keepPrev) prev else r
        } else {
            byCard[key] = r
        }
    }
    // Values come back in first-seen key order, not sorted by time or status.
    return byCard.values.toList()
}

// ─── capStack ─────────────────────────────────────────────────────────────────

/**
 * Dedupes then caps to STACK_CAP — live cards are taken first, then the newest
 * off-clock cards fill what's left. Original order is preserved.
 */
fun capStack(queue: List<Runner>): List<Runner> {
    val deduped = dedupeByCard(queue)
    // When nothing needs trimming, the deduped list is returned with no ordering changes.
    if (deduped.size <= STACK_CAP) return deduped
    val keep = mutableSetOf<String>()
    // Live cards are taken in deduped list order, not by time remaining. If more than STACK_CAP
    // are live, the first 24 in the list are kept and no off-clock card survives.
    for (r in deduped) {
        if (keep.size >= STACK_CAP) break
        if (r.secondsLeft > 0) keep.add(r.id)
    }
    // Off-clock cards fill the remaining slots newest fire first, so undated ones are dropped
    // first.
    for (r in deduped.filter { it.secondsLeft <= 0 }.sortedByDescending { firedAtMs(it) }) {
        if (keep.size >= STACK_CAP) break
        keep.add(r.id)
    }
    // Filtering the deduped list restores its original order, so the result is not ordered by the
    // selection passes.
    return deduped.filter { keep.contains(it.id) }
}

// ─── UndoToast ────────────────────────────────────────────────────────────────

/**
 * Toast shown after a bulk clear, offering to undo it.
 */
@Composable
fun UndoToast(
    count: Int,
    onUndo: () -> Unit,
) {
    // The Row sets its own BottomCenter alignment, which overrides the Box's TopStart
    // contentAlignment for that child.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The 68dp vertical padding lifts the bar above the bottom edge, and the inner padding
        // then insets its content.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 16.dp, vertical = 68.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(RT.pit, RoundedCornerShape(8.dp))
                .border(BorderStroke(1.dp, RT.rail), RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only a count of exactly 1 takes the singular. Zero reads "0 RUNNERS CLEARED".
            Text(
                text = if (count == 1) "1 RUNNER CLEARED" else "$count RUNNERS CLEARED",
                style = mono(size = 7, tracking = 0.12f),
                color = RT.ash,
            )
            Spacer(Modifier.width(14.dp))
            // Only the UNDO text is clickable. The toast has no timer of its own and stays on
            // screen as long as the caller keeps composing it.
            Text(
                text = "UNDO",
                style = mono(size = 7, weight = FontWeight.SemiBold, tracking = 0.14f),
                color = RT.butter,
                modifier = Modifier.clickable(onClick = onUndo),
            )
        }
    }
}
