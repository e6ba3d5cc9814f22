/*
 * Draws the attention surface for the runner at the head of the queue, as either a compact parked
 * bar or a bottom sheet that grows from a peek to an expanded height. The caller owns the
 * PeekState and the queue; every state change, dismissal, send and navigation goes back out
 * through the callbacks, and nothing here changes the queue itself. A per-runner countdown drives
 * the accent colours, the dying pulse and the off-clock wording in both layouts. A short guard
 * after each opening makes the sheet ignore drags and backdrop taps for its first 400ms. MetaCell
 * and Tile are small label-over-value boxes, and ago and ordinal format the text for the
 * returning-sighting card.
 */
package online.galvivio.runner.ui.peek

import androidx.compose.foundation.ExperimentalFoundationApi
import android.os.SystemClock
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.Runner
import online.galvivio.runner.ui.components.CandleChart
import online.galvivio.runner.ui.components.TokenAvatar
import online.galvivio.runner.ui.motion.Ease
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.outerGlow
import online.galvivio.runner.ui.theme.display
import online.galvivio.runner.ui.theme.mono
import java.time.OffsetDateTime
import kotlin.math.abs

/**
 * PeekHost renders the peek system for the first runner in the queue.
 *
 *   PARKED  — anchored bottom bar; tap brings it back, swipe sideways dismisses it
 *   PEEK    — bottom sheet (~52%), drag-up expands, drag-down parks
 *   EXPANDED — same sheet, ~86%, adds extra panels; drag-down returns to PEEK
 *
 * Nothing is drawn when the queue is empty or the state is HIDDEN.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PeekHost(
    queue: List<Runner>,
    state: PeekState,
    onState: (PeekState) -> Unit,
    onDismiss: () -> Unit,
    onSend: (Runner) -> Unit,
    onOpenTrail: (Runner) -> Unit,
    onOpenChart: (Runner) -> Unit,
    onOpenStack: () -> Unit,
    /** Whether PARKED shows the bottom bar. False = nothing is drawn while parked. */
    keepOpen: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Only the first runner is shown; the others are only counted in the +N pill and the WAITING
    // badge. An empty queue returns before any state is remembered.
    val current = queue.firstOrNull() ?: return
    if (state == PeekState.HIDDEN) return

    // Live countdown — ticks every second.
    var secondsLeft by remember(current.id) { mutableIntStateOf(current.secondsLeft) }
    // Ticks down once per second until it reaches 0 and then stops. A runner that arrives with 0
    // or a negative value never starts the loop and shows as off clock straight away. The effect
    // is cancelled and relaunched when the head runner's id changes.
    LaunchedEffect(current.id) {
        while (secondsLeft > 0) {
            delay(1000)
            secondsLeft -= 1
        }
    }
    // Parsed as an ISO offset date-time into epoch milliseconds for the returning-sighting card. A
    // missing or unparseable value gives null, which hides the "FIRST … AGO" text instead of
    // throwing. The parse runs again on each composition.
    val firedAtMs = current.firedAt?.let {
        try {
            OffsetDateTime.parse(it).toInstant().toEpochMilli()
        } catch (e: Exception) {
            null
        }
    }
    // The ranges do not overlap. For example, 16 is normal, 15 through 1 are dying, and 0 or below
    // is off clock.
    val isDying = secondsLeft in 1..15
    val isOffClock = secondsLeft <= 0

    // Swings the alpha from 0.35 to 0.85 and back, one second each way. The transition always
    // runs, but its value is only read while isDying.
    val pulse by rememberInfiniteTransition(label = "dying").animateFloat(
        initialValue = 0.35f, targetValue = 0.85f,
        animationSpec = infiniteRepeatable(tween(1000), RepeatMode.Reverse),
        label = "pulse",
    )
    // Cyan when off clock, blood red in the last 15 seconds, and magenta otherwise. This one
    // colour tints the countdown text, the bar border and the chart.
    val accent = when {
        isOffClock -> RT.cyan
        isDying -> RT.blood
        else -> RT.magenta
    }

    // First-peek protection: for 400ms after opening, drags and backdrop taps are ignored.
    val openedAtMs = remember { mutableLongStateOf(0L) }
    // Starts out equal to the state of the first composition. So a sheet that is first composed
    // already in PEEK never stamps openedAtMs, which stays 0, and settled() is true at once.
    var lastState by remember { mutableStateOf(state) }
    // The time is stamped only when the sheet opens from HIDDEN or PARKED. Moving between PEEK and
    // EXPANDED keeps the earlier stamp, so expanding does not restart the 400ms guard.
    LaunchedEffect(state) {
        if (state == PeekState.PEEK || state == PeekState.EXPANDED) {
            if (lastState == PeekState.HIDDEN || lastState == PeekState.PARKED) {
                // elapsedRealtime is monotonic, so a change to the wall clock cannot stretch or
                // skip the guard window.
                openedAtMs.longValue = SystemClock.elapsedRealtime()
            }
        }
        // Updated after the check, so the next state change is compared with the state before it
        // and not with itself.
        lastState = state
    }
    // Strictly greater than 400ms. Only the backdrop tap and the sheet's vertical drag check it;
    // the bar swipe, the chart and SEND IT do not.
    fun settled() = SystemClock.elapsedRealtime() - openedAtMs.longValue > 400

    // Fills the whole area so the bar and the sheet can anchor at BottomCenter and the backdrop
    // can cover everything.
    Box(modifier = modifier.fillMaxSize()) {
        when (state) {
            // With keepOpen false, PARKED draws an empty Box and leaves no way back from this
            // composable.
            PeekState.PARKED -> if (keepOpen) {
                // The scale factor s goes into every sdp and ssp size in the bar and into the
                // avatar size, so the whole bar scales as one unit.
                val s = stackScale()
                // Bottom bar.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                        .fillMaxWidth()
                        .outerGlow(RT.magenta, sdp(30, s), sdp(12, s), 0.6f)
                        .clip(RoundedCornerShape(sdp(12, s)))
                        .background(
                            Brush.linearGradient(listOf(Color(0xFF3A1330), Color(0xFF22102A))),
                            RoundedCornerShape(sdp(12, s)),
                        )
                        .border(1.dp, accent.copy(alpha = if (isDying) pulse else 0.55f), RoundedCornerShape(sdp(12, s)))
                        .clickable { onState(PeekState.PEEK) }
                        // A sideways swipe of more than 110px dismisses the runner.
                        .pointerInput(current.id) {
                            // Holds the signed net horizontal travel, so a swipe that goes 60px
                            // right and then 60px back nets 0 and does not dismiss. It is reset on
                            // end and on cancel so the next gesture starts from zero. The
                            // pointerInput key is current.id, so the detector restarts for each
                            // new head runner.
                            var dragged = 0f
                            detectHorizontalDragGestures(
                                onDragEnd = {
                                    if (abs(dragged) > 110f) onDismiss()
                                    dragged = 0f
                                },
                                onDragCancel = { dragged = 0f },
                                onHorizontalDrag = { _, dragAmount -> dragged += dragAmount },
                            )
                        }
                        .padding(horizontal = sdp(11, s), vertical = sdp(8, s)),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(sdp(9, s)),
                ) {
                    // The scaled size is cut down to an Int. For example, s = 1.3 gives 28.6,
                    // which becomes 28.
                    TokenAvatar(symbol = current.symbol, size = (22 * s).toInt(), mint = current.mint)
                    // The non-filling weight lets this column take at most the width left over by
                    // the avatar, the pill and the countdown. A long symbol is then cut off with
                    // an ellipsis instead of pushing the countdown out of view.
                    Column(modifier = Modifier.weight(1f, fill = false).widthIn(min = 0.dp)) {
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // A fallback symbol is shown as it is, without the "$" prefix that
                            // real tickers get.
                            Text(
                                text = if (current.symbolFallback) current.symbol else "\$${current.symbol}",
                                color = RT.ink,
                                style = display(ssp(12, s), FontWeight.Bold),
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1,
                            )
                            Spacer(Modifier.width(sdp(4, s)))
                            Text(
                                text = "PARKED",
                                color = RT.ashDim,
                                style = display(ssp(12, s), FontWeight.SemiBold),
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                        Text(
                            text = "TAP TO BRING IT BACK",
                            color = RT.ashDim,
                            style = mono(ssp(6.5, s), letterSpacingEm = 0.06f),
                            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
                        )
                    }
                    // Stack +N pill opens the stack.
                    if (queue.size > 1) {
                        // Appears only when other runners are waiting. Tapping it opens the stack
                        // instead of restoring the sheet.
                        Box(
                            modifier = Modifier
                                .height(sdp(28, s))
                                .clip(RoundedCornerShape(sdp(6, s)))
                                .border(1.dp, RT.butter.copy(alpha = 0.5f), RoundedCornerShape(sdp(6, s)))
                                .clickable { onOpenStack() }
                                .padding(horizontal = sdp(8, s)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The count leaves out the runner on show. Three queued runners give
                            // "+2".
                            Text(
                                text = "+${queue.size - 1} ⌃",
                                color = RT.butter,
                                style = mono(ssp(7.5, s), FontWeight.SemiBold, 0.1f),
                            )
                        }
                    }
                    // When off clock, the formatted time is swapped for a smaller mono label, so
                    // the bar does not show a countdown that has stopped at zero.
                    Text(
                        text = if (isOffClock) "OFF CLOCK" else Fmt.countdown(secondsLeft),
                        color = accent,
                        style = if (isOffClock) {
                            mono(ssp(7.5, s), FontWeight.SemiBold, 0.14f)
                        } else {
                            display(ssp(15, s), FontWeight.Bold)
                        },
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
            // The backdrop is drawn before the sheet so the sheet sits on top of it. A tap on the
            // dim area parks the sheet only after the opening guard has passed.
            PeekState.PEEK, PeekState.EXPANDED -> {
                // Backdrop dim — tapping it parks the sheet.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFF03060B).copy(alpha = 0.62f))
                        .clickable { if (settled()) onState(PeekState.PARKED) },
                )
                // Sheet: fixed header, weighted flexible body, fixed footer.
                val sheetFraction by animateFloatAsState(
                    targetValue = if (state == PeekState.EXPANDED) 0.86f else 0.52f,
                    animationSpec = tween(220, easing = Ease.standard),
                    label = "sheet",
                )
                // The height is a fraction of the full Box, animated over 220ms between 0.52 in
                // PEEK and 0.86 in EXPANDED, so switching state slides the top edge instead of
                // jumping.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .fillMaxHeight(sheetFraction)
                        .outerGlow(
                            if (isDying) RT.blood else accent,
                            60.dp, 20.dp,
                            if (isDying) pulse else 0.55f,
                        )
                        .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                        .background(
                            Brush.verticalGradient(listOf(Color(0xFF15243A), Color(0xFF0B1220))),
                            RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                        )
                        .border(
                            1.dp,
                            when {
                                // Dying is checked before off clock, though the two ranges cannot
                                // both hold at once. Normal time falls through to magenta.
                                isDying -> RT.blood.copy(alpha = 0.8f)
                                isOffClock -> RT.cyan.copy(alpha = 0.6f)
                                else -> RT.magenta.copy(alpha = 0.55f)
                            },
                            RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                        )
                        // Vertical drags beyond 90px move between EXPANDED, PEEK and PARKED.
                        .pointerInput(state) {
                            // Keyed on state, so the detector restarts and its closure reads the
                            // current state. Negative travel means an upward drag.
                            var dragged = 0f
                            detectVerticalDragGestures(
                                onDragEnd = {
                                    if (settled()) {
                                        // Each gesture moves at most one step. For example, -120
                                        // in PEEK expands, +120 in EXPANDED returns to PEEK rather
                                        // than PARKED, and +120 in PEEK parks. A drag under 90px,
                                        // an upward drag in EXPANDED, or any drag before settled()
                                        // does nothing.
                                        if (dragged < -90f && state == PeekState.PEEK) {
                                            onState(PeekState.EXPANDED)
                                        } else if (dragged > 90f && state == PeekState.EXPANDED) {
                                            onState(PeekState.PEEK)
                                        } else if (dragged > 90f && state == PeekState.PEEK) {
                                            onState(PeekState.PARKED)
                                        }
                                    }
                                    dragged = 0f
                                },
                                onDragCancel = { dragged = 0f },
                                onVerticalDrag = { _, dragAmount -> dragged += dragAmount },
                            )
                        }
                        .padding(start = 17.dp, top = 12.dp, end = 17.dp, bottom = 17.dp),
                ) {
                    // ── Header — grabber + type kicker + token row ──
                    Box(
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .width(44.dp)
                            .height(5.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(Color(0xFF93A9C4).copy(alpha = 0.45f)),
                    )
                    // Below the grabber, the header row carries the kicker label and, for a lone
                    // runner, the gate name at the far end.
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Text(
                            text = if (isOffClock) "🐀 OFF THE CLOCK" else "🐀 NEW RUNNER",
                            color = if (isOffClock) RT.cyan else RT.magenta,
                            style = mono(10, letterSpacingEm = 0.2f),
                        )
                        // The gate name is pushed to the right of the kicker only when no other
                        // runner is waiting.
                        if (queue.size <= 1) {
                            Spacer(Modifier.weight(1f))
                            current.gateNames?.firstOrNull()?.let { gate ->
                                Text(gate, color = RT.ashDim, style = mono(9, letterSpacingEm = 0.1f), maxLines = 1)
                            }
                        }
                    }
                    // Together with the next spacer, this gives 15dp between the kicker row and
                    // the token row.
                    Spacer(Modifier.height(7.dp))
                    Spacer(Modifier.height(8.dp))
                    // The token row holds the avatar, symbol and market line, then a WAITING badge
                    // when others are queued, and the countdown at the right edge.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        TokenAvatar(symbol = current.symbol, size = 38, mint = current.mint)
                        Spacer(Modifier.width(9.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            // A fallback symbol gets a trailing ellipsis and a dimmer colour; a
                            // real ticker gets a "$" prefix in ink.
                            Text(
                                text = if (current.symbolFallback) "${current.symbol}…" else "\$${current.symbol}",
                                color = if (current.symbolFallback) RT.ashDim else RT.ink,
                                style = display(19, FontWeight.Bold),
                                maxLines = 1,
                            )
                            Text(
                                text = buildString {
                                    // mcapUsd is preferred and mcap is used when it is null. The
                                    // holders part is added only when holders is not null.
                                    append(Fmt.usd(current.mcapUsd ?: current.mcap))
                                    append(" MCAP")
                                    current.holders?.let { append(" · ${Fmt.count(it.toInt())} HOLDERS") }
                                },
                                color = RT.ashDim, style = mono(9, letterSpacingEm = 0.06f),
                            )
                        }
                        if (queue.size > 1) {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(RT.butter, RoundedCornerShape(3.dp))
                                    .padding(horizontal = 5.dp, vertical = 2.dp),
                            ) {
                                // Uses the same count as the parked pill, leaving out the runner
                                // on show.
                                Text("+${queue.size - 1} WAITING", color = RT.void,
                                    style = mono(8, FontWeight.Bold, 0.1f))
                            }
                            Spacer(Modifier.width(8.dp))
                        }
                        // Right: countdown
                        Column(horizontalAlignment = Alignment.End) {
                            // Off clock shows a fixed 0:00 instead of calling Fmt.countdown.
                            Text(
                                text = if (isOffClock) "0:00" else Fmt.countdown(secondsLeft),
                                color = accent,
                                style = display(22, FontWeight.Bold),
                            )
                            Text(
                                text = if (isOffClock) "OFF CLOCK" else "LEFT",
                                color = RT.ashDim, style = mono(8, letterSpacingEm = 0.12f),
                            )
                        }
                    }

                    // ── Body ──
                    Spacer(Modifier.height(10.dp))
                    // Meta grid: FIRED BY · CHAIN · PAD
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Only the first gate name is shown. A null or empty list shows the em
                        // dash placeholder.
                        val gateName = current.gateNames?.firstOrNull() ?: "—"
                        MetaCell("FIRED BY", gateName, RT.butter, Modifier.weight(1f))
                        // isRh picks both the chain label and its colour.
                        MetaCell("CHAIN", if (current.isRh) "ROBINHOOD" else "SOLANA",
                            if (current.isRh) RT.cyan else RT.gain, Modifier.weight(1f))
                        MetaCell("PAD", current.launchpad ?: "—", RT.ink, Modifier.weight(1f))
                    }

                    // Returning paw card (when appearance_n ≥ 2)
                    current.appearanceN?.takeIf { it >= 2 }?.let { n ->
                        Spacer(Modifier.height(8.dp))
                        // This card appears only for a runner seen at least twice. Tapping
                        // anywhere on it opens the trail for that runner.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(Radius.md)
                                .border(1.dp, RT.violet.copy(alpha = 0.5f), Radius.md)
                                .clickable { onOpenTrail(current) }
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // For example, n = 3 gives "3RD SIGHTING".
                            Text(
                                "🐾 ${ordinal(n)} SIGHTING",
                                color = RT.violet, style = mono(9, letterSpacingEm = 0.1f),
                            )
                            // Left out when firedAt was missing or failed to parse.
                            firedAtMs?.let {
                                Text(
                                    " · FIRST ${ago(it)} AGO",
                                    color = RT.ashDim, style = mono(9, letterSpacingEm = 0.1f),
                                )
                            }
                            Spacer(Modifier.weight(1f))
                            Text("SEE THE TRAIL ›", color = RT.ashDim,
                                style = mono(9, letterSpacingEm = 0.1f))
                        }
                    }

                    Spacer(Modifier.height(10.dp))
                    // Chart — fired-at time goes in as epoch seconds.
                    val firedAtSec = current.firedAt?.let {
                        try {
                            OffsetDateTime.parse(it).toEpochSecond()
                        } catch (e: Exception) {
                            null
                        }
                    }
                    // A tap, a double tap and a long press all open the same full chart.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                onLongClick = { onOpenChart(current) },
                                onDoubleClick = { onOpenChart(current) },
                                onClick = { onOpenChart(current) },
                            ),
                    ) {
                        // lastPrice is preferred and priceUsd is the fallback. The ticking
                        // secondsLeft is passed through so the chart sees the same countdown as
                        // the header.
                        CandleChart(
                            mint = current.mint,
                            fbPrice = current.lastPrice ?: current.priceUsd,
                            tConfirmEpoch = firedAtSec,
                            secondsLeft = secondsLeft,
                            accent = accent,
                        )
                    }

                    // Stat tiles sit below the chart, with 1dp more spacing above them in
                    // EXPANDED.
                    Spacer(Modifier.height(if (state == PeekState.EXPANDED) 7.dp else 6.dp))
                    // Stat tiles: three in PEEK, four when expanded
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // RACING always comes first. The tiles that follow it differ by state.
                        val racing = current.racingN?.toString() ?: "—"
                        Tile("RACING", racing, RT.cyan, Modifier.weight(1f))
                        if (state == PeekState.EXPANDED) {
                            // A bigRats value of zero or below shows the em dash placeholder
                            // instead of "0 IN".
                            val big = current.bigRats.takeIf { it > 0 }
                            Tile("BIG RATS", if (big != null) "$big IN" else "—",
                                RT.cyan, Modifier.weight(1f))
                            Tile("HOLDERS", current.holders?.let { Fmt.count(it.toInt()) } ?: "—",
                                RT.gain, Modifier.weight(1f))
                            // LP size is shown when lpTrusted is true or null and a quote amount
                            // exists; an explicit false always shows the em dash. For example,
                            // quote 12.5 with symbol SOL gives the Fmt.price text followed by "
                            // SOL".
                            val lp = if (current.lpTrusted != false && current.lpQuoteUi != null) {
                                val q = Fmt.price(current.lpQuoteUi)
                                val sym = current.lpQuoteSymbol?.let { " $it" } ?: ""
                                "$q$sym"
                            } else "—"
                            Tile("LP SIZE", lp, RT.butter, Modifier.weight(1f))
                        } else {
                            // PEEK shows HOLDERS before BIG RATS, while EXPANDED shows BIG RATS
                            // first and adds LP SIZE.
                            Tile("HOLDERS", current.holders?.let { Fmt.count(it.toInt()) } ?: "—",
                                RT.gain, Modifier.weight(1f))
                            val big = current.bigRats.takeIf { it > 0 }
                            Tile("BIG RATS", if (big != null) "$big IN" else "—",
                                RT.cyan, Modifier.weight(1f))
                        }
                    }

                    // EXPANDED: pair/dex/CA block — scrollable column, claims weight so footer stays pinned.
                    if (state == PeekState.EXPANDED) {
                        Spacer(Modifier.height(10.dp))
                        // The weight claims the height that is left and verticalScroll lets its
                        // contents overflow inside it, so the send button stays at the bottom.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState()),
                        ) {
                            val pairLabel = current.pairLabel
                            MetaCell(
                                "PAIR", pairLabel ?: "—", RT.ink,
                                Modifier.fillMaxWidth(),
                            )
                            Spacer(Modifier.height(6.dp))
                            MetaCell("DEX", current.dexName ?: "—", RT.ink, Modifier.fillMaxWidth())
                            Spacer(Modifier.height(6.dp))
                            // Shortened to the first 6 and last 4 characters. For example,
                            // ABCDEFGHIJKLMN becomes ABCDEF…KLMN. A shorter mint does not throw,
                            // but the two pieces overlap.
                            MetaCell(
                                "CA",
                                "${current.mint.take(6)}…${current.mint.takeLast(4)}",
                                RT.ash,
                                Modifier.fillMaxWidth(),
                            )
                        }
                    } else {
                        // PEEK: spacer pushes footer down when content fits.
                        Spacer(Modifier.weight(1f))
                    }

                    // ── Footer: SEND IT + swipe hint ──
                    // SEND IT
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(46.dp)
                            .clip(Radius.lg)
                            .background(
                                Brush.linearGradient(
                                    when {
                                        // The checks run in the same order as accent, so the
                                        // button gradient always matches the countdown colour.
                                        isOffClock -> listOf(Color(0xFF5AD8F5), Color(0xFF12BEF0))
                                        isDying -> listOf(Color(0xFFFF7A8F), Color(0xFFFF4D6A))
                                        else -> listOf(Color(0xFFFF6FA8), Color(0xFFFF3D8B))
                                    }
                                ),
                                Radius.lg,
                            )
                            .clickable { onSend(current) },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        // The label text and its dark ink colour both switch on the same off-clock
                        // flag.
                        Text(
                            text = if (isOffClock) "GRAB IT ANYWAY" else "SEND IT",
                            color = Color(if (isOffClock) 0xFF04212B else 0xFF05090F),
                            style = display(14, FontWeight.Bold),
                        )
                    }
                    // The hint describes the drag steps handled by the sheet's pointerInput above.
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "SWIPE DOWN TO PARK · SWIPE UP FOR EVERYTHING",
                        color = RT.ashDim,
                        style = mono(8, letterSpacingEm = 0.1f),
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    )
                    Spacer(Modifier.height(12.dp))
                }
            }
            // The early return at the top has already exited on HIDDEN, so this branch only makes
            // the when cover every state.
            PeekState.HIDDEN -> {}
        }
    }
}

/**
 * A bordered cell with a small dim label above a bold one-line value. It is used for the meta grid
 * and the expanded PAIR, DEX and CA rows.
 */
@Composable
private fun MetaCell(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(Radius.md)
            .border(1.dp, RT.rail, Radius.md)
            .padding(horizontal = 9.dp, vertical = 7.dp),
    ) {
        Text(label, color = RT.ashDim, style = mono(7, letterSpacingEm = 0.16f))
        Spacer(Modifier.height(2.dp))
        Text(value, color = color,
            style = display(13, FontWeight.Bold),
            maxLines = 1)
    }
}

/**
 * A filled stat box. Any value that is exactly the em dash placeholder is drawn in ash instead of
 * the given colour, so missing data looks neutral.
 */
@Composable
private fun Tile(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(Radius.md)
            .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(9.dp))
            .border(1.dp, Color(0xFF93A9C4).copy(alpha = 0.10f), RoundedCornerShape(9.dp))
            .padding(horizontal = 8.dp, vertical = 7.dp),
    ) {
        Text(label, color = RT.ashDim, style = mono(8, letterSpacingEm = 0.05f))
        Spacer(Modifier.height(3.dp))
        Text(value, color = if (value == "—") RT.ash else color,
            style = display(12, FontWeight.Bold), maxLines = 1)
    }
}

/**
 * Keeps only the largest whole unit, rounded down. For example, 5000s gives "1h" and 90s gives
 * "1m". A timestamp in the future is clamped to 0 and reads "0s".
 */
private fun ago(epochMs: Long): String {
    val s = ((System.currentTimeMillis() - epochMs) / 1000L).coerceAtLeast(0)
    return when {
        s >= 86400 -> "${s / 86400}d"
        s >= 3600 -> "${s / 3600}h"
        s >= 60 -> "${s / 60}m"
        else -> "${s}s"
    }
}

/**
 * The teen check must come first so that 11, 12, 13 and 112 end in TH. After that the last digit
 * decides, for example 21ST, 22ND and 103RD.
 */
private fun ordinal(n: Int): String = when {
    n % 100 in 11..13 -> "${n}TH"
    n % 10 == 1 -> "${n}ST"
    n % 10 == 2 -> "${n}ND"
    n % 10 == 3 -> "${n}RD"
    else -> "${n}TH"
}
