/*
 * Renders a board of runners as a Compose screen. The screen is a column with a balance header, a
 * search entry, a wake strip that shows only while steps remain, a status ticker, and then either
 * an empty state or a lazy list of cards. A one-second tick rebuilds a display copy of the
 * runners: countdowns and band positions move forward by the whole seconds elapsed since the
 * current list arrived. Every user action goes out through the callbacks the caller passes in.
 * Refresh can come from tapping the ticker or from a long downward pull on the board, and a
 * sideways swipe on a card dismisses it.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.Runner
import online.galvivio.runner.net.OfferMapper
import online.galvivio.runner.ui.components.FitText
import online.galvivio.runner.ui.components.Body
import online.galvivio.runner.ui.components.Value
import online.galvivio.runner.ui.components.GhostButton
import online.galvivio.runner.ui.components.LiveDot
import online.galvivio.runner.ui.components.PrimaryButton
import online.galvivio.runner.ui.components.StreakPill
import online.galvivio.runner.ui.components.WheelMark
import online.galvivio.runner.ui.motion.Ease
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.display
import online.galvivio.runner.ui.theme.mono
import online.galvivio.runner.ui.theme.monoPx
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import online.galvivio.runner.ui.components.SignalCard
import kotlin.math.abs

/** The Pit: header, search entry, wake strip, ticker and the runner board. */
@Composable
fun PitScreen(
    runners: List<Runner>,
    onSend: (Runner) -> Unit,
    onOpenForm: (Runner) -> Unit,
    onRunnerTap: (Runner) -> Unit = {},
    onRunnerHold: (Runner) -> Unit = {},
    onRunnerDismiss: (Runner) -> Unit = {},
    live: Boolean = false,
    lastSeen: String? = null,
    onWhoIsBuying: () -> Unit = {},
    onClockDead: () -> Unit = {},
    pairs: Int? = null,
    rats: Int? = null,
    sol: Double = 0.0,
    eth: Double = 0.0,
    usd: Double? = null,
    streak: Int = 0,
    pct: Double = 1.0,
    onHeaderClick: () -> Unit = {},
    onHeaderLongClick: () -> Unit = {},
    onRefresh: () -> Unit = {},
    wakeStepsLeft: Int = 0,
    onWakeOpen: () -> Unit = {},
    onSearchOpen: () -> Unit = {},
) {
    // 1Hz re-tick so the countdowns below re-derive every second
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so one loop runs for as long as PitScreen stays composed and is cancelled
    // when it leaves. Each increment of tick changes a key of the display remember below, which
    // forces the recomputation.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            tick++
        }
    }
    // The anchor is taken again only when a runners value that is not equal to the previous one
    // arrives, because remember compares keys with equals; an equal list keeps the old anchor and
    // its offset.
    val anchorMs = remember(runners) { System.currentTimeMillis() }
    // locally-extrapolated copy: secondsLeft decays against the wall clock since
    // the list arrived, and a band position with a positive axis climbs in step
    val display = remember(runners, tick) {
        // Whole seconds since the anchor, rounded down, so 2500 ms gives 1 and then 2 only once
        // 2000 ms have passed. The floor at 0 keeps the offset from going negative if the wall
        // clock is set back.
        val offset = ((System.currentTimeMillis() - anchorMs) / 1000).toInt().coerceAtLeast(0)
        runners.map { r ->
            val left = (r.secondsLeft - offset).coerceAtLeast(0)
            // Only secondsLeft and bandNowPct change; every other field comes from the incoming
            // Runner unchanged. For example, secondsLeft 5 at offset 8 shows 0, not -3.
            r.copy(
                secondsLeft = left,
                // a row without a usable axis keeps its band position as it came
                bandNowPct = if (r.bandNowPct != null && r.bandAxisSec != null && r.bandAxisSec > 0f) {
                    (r.bandNowPct + offset * 100f / r.bandAxisSec).coerceIn(0f, 100f)
                } else {
                    r.bandNowPct
                },
            )
        }
    }

    // The children stack in this order, and the board comes last so that it takes the remaining
    // height.
    Column(Modifier.fillMaxSize()) {
        PitHeader(
            sol = sol,
            eth = eth,
            usd = usd,
            streak = streak,
            pct = pct,
            onClick = onHeaderClick,
            onLongClick = onHeaderLongClick,
        )

        // paste-a-contract / search entry
        SearchEntry(onClick = onSearchOpen)

        // WakeStrip shows ONLY while wake steps remain; the shrink-out is the goodbye
        AnimatedVisibility(
            visible = wakeStepsLeft > 0,
            enter = expandVertically(tween(220, easing = Ease.standard)) +
                fadeIn(tween(220)),
            exit = shrinkVertically(tween(200, easing = Ease.standard)) +
                fadeOut(tween(160)),
        ) {
            WakeStrip(
                left = wakeStepsLeft,
                onTap = onWakeOpen,
                modifier = Modifier.padding(
                    start = Space.screen,
                    end = Space.screen,
                    bottom = 10.dp,
                ),
            )
        }

        // ticker — tap the ticker line, or pull down the board, to refresh.
        // "…" when a count is unknown, never invented
        Ticker(
            live = live,
            lastSeen = lastSeen,
            pairs = pairs,
            rats = rats,
            onClick = onRefresh,
        )

        // pull-down-to-refresh: a downward drag of more than 120px refreshes on release
        val pull = Modifier.pointerInput(Unit) {
            var drag = 0f
            // An upward step resets the total to 0, so only a continuous downward run counts.
            // Example: 80 px down, 10 up, then 60 down ends at 60 and does not refresh. The total
            // is cleared after every end or cancel.
            detectVerticalDragGestures(
                onDragEnd = {
                    if (drag > 120f) onRefresh()
                    drag = 0f
                },
                onDragCancel = { drag = 0f },
                onVerticalDrag = { _, dy -> drag = if (dy > 0f) drag + dy else 0f },
            )
        }

        // The empty state is wrapped in the same pull modifier, so pulling down still refreshes
        // when there are no rows.
        if (display.isEmpty()) {
            Box(pull, contentAlignment = Alignment.TopStart) {
                PitEmpty(
                    onWhoIsBuying = onWhoIsBuying,
                    onClockDead = onClockDead,
                    pairs = pairs,
                )
            }
        } else {
            LazyColumn(
                Modifier
                    .fillMaxSize()
                    .then(pull),
                contentPadding = PaddingValues(Space.screen, 10.dp, Space.screen, 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id ties each row's remembered state to its runner, so a card already
                // on screen does not replay its slide-in when the list updates. LazyColumn rejects
                // duplicate keys, so ids must be unique within the list.
                items(display, key = { it.id }) { runner ->
                    PitRunnerRow(
                        runner = runner,
                        onSend = onSend,
                        onOpenForm = onOpenForm,
                        onTap = onRunnerTap,
                        onHold = onRunnerHold,
                        onDismiss = onRunnerDismiss,
                    )
                }
            }
        }
    }
}

/**
 * Builds the balance header. A short tap and a long press on the text column go to separate
 * callbacks, and only amounts greater than zero are shown.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PitHeader(
    sol: Double,
    eth: Double,
    usd: Double?,
    streak: Int,
    pct: Double,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val both = sol > 0 && eth > 0
    // The string depends on which amounts are positive. For example, sol 0 with eth 0.5 gives
    // "0.5000 ETH", and both at zero or below give "—". ETH is always formatted to four decimals.
    val chain = when {
        both -> "${Fmt.sol(sol)} SOL · ${"%.4f".format(eth)} ETH"
        eth > 0 -> "${"%.4f".format(eth)} ETH"
        sol > 0 -> "${Fmt.sol(sol)} SOL"
        else -> "—"
    }
    // This is true exactly when the chain string is "—", and it switches the label to the wallet
    // prompt.
    val noKeys = !(sol > 0 || eth > 0)
    val usdBal = usd?.let { Fmt.usd(it) }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Space.screen, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WheelMark(size = 36)
        Spacer(Modifier.width(10.dp))
        Column(
            Modifier
                .weight(1f)
                .combinedClickable(onLongClick = onLongClick, onClick = onClick),
        ) {
            Text(
                if (noKeys) "STASH · NEEDS WALLET" else "STASH",
                color = RT.ash,
                maxLines = 1,
                style = mono(10, letterSpacing = 0.16f),
            )
            // the USD-first balance: usd big, chain amounts beneath
            Text(
                usdBal ?: chain,
                color = RT.ink,
                softWrap = false,
                maxLines = 1,
                style = display(22, FontWeight.Bold),
            )
            // The chain line appears here only when USD took the large line, so the chain amounts
            // are never shown twice.
            if (usdBal != null) {
                Text(chain, color = RT.ashDim, softWrap = false, maxLines = 1, style = mono(9))
            }
        }
        StreakPill(streak = streak, houseEdge = pct)
    }
}

/** entry point into search, styled as low-contrast ghost chrome: a faint panel
 *  line, a cyan paste hint, no saturated fill */
@Composable
private fun SearchEntry(onClick: () -> Unit) {
    // The same shape is used for both clip and border, so the outline follows the clipped corners.
    val shape = RoundedCornerShape(deckDp(10))
    // Modifier order matters here. The outer padding sits outside the clip, so the margin is
    // neither painted nor clickable. Clickable comes before the inner padding, so the whole panel,
    // including that padding, is the touch target, and it is at least Space.hit tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = deckDp(14))
            .padding(bottom = deckDp(9))
            .heightIn(min = Space.hit)
            .clip(shape)
            .background(RT.pit)
            .border(1.dp, RT.rail, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = deckDp(10), vertical = deckDp(8)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("🔍", style = monoPx(12))
        Spacer(Modifier.width(deckDp(8)))
        FitText(
            "paste a contract or type a name",
            monoPx(10, letterSpacing = 0.02f),
            Modifier.weight(1f),
            RT.ashDim,
        )
        Spacer(Modifier.width(deckDp(8)))
        Text("PASTE", color = RT.cyan, style = monoPx(8, FontWeight.Bold, 0.14f))
    }
}

/**
 * Builds the one-line status ticker. It keeps only one piece of its own state, the hidden flag for
 * the season label.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Ticker(
    live: Boolean,
    lastSeen: String?,
    pairs: Int?,
    rats: Int?,
    onClick: () -> Unit,
) {
    // set by a long-press on the ticker text; drops the season label
    var seasonHidden by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition. With pairs null the line begins "… PAIRS", and a lastSeen
    // text is shown in place of LIVE.
    val tail = buildString {
        append("${pairs?.let { Fmt.count(it) } ?: "…"} PAIRS · ")
        append("${rats?.let { Fmt.count(it) } ?: "…"} RATS RACING")
        // Once seasonHidden is set, nothing here sets it back, so the label stays off for as long
        // as this Ticker stays composed.
        if (!seasonHidden) OfferMapper.lastSeasonLabel?.let { append(" · $it") }
        if (lastSeen != null) append(" · $lastSeen") else if (live) append(" · LIVE")
        append(" · TAP REFRESH")
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Space.screen)
            .padding(bottom = 8.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot is RT.gain while live and RT.amber otherwise, at size 5.
        LiveDot(if (live) RT.gain else RT.amber, 5)
        Spacer(Modifier.width(6.dp))
        // The text has its own handler: a tap on it still refreshes, while a long press only hides
        // the season label. The dot and the space around it take taps through the Row's clickable.
        FitText(
            tail,
            monoPx(9, letterSpacing = 0.1f),
            Modifier.combinedClickable(onClick = onClick, onLongClick = { seasonHidden = true }),
            color = RT.ashDim,
        )
    }
}

/** calm empty state */
@Composable
private fun PitEmpty(
    onWhoIsBuying: () -> Unit,
    onClockDead: () -> Unit,
    pairs: Int?,
) {
    // Fills the height it is given and centers its content both ways.
    Column(
        Modifier
            .fillMaxSize()
            .padding(Space.screen),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.alpha(0.3f)) { WheelMark(size = 72) }
        Spacer(Modifier.height(18.dp))
        Value("NO RUNNERS RIGHT NOW", Modifier, 16)
        Spacer(Modifier.height(8.dp))
        // An unknown pairs count shows "…" rather than a number, matching the ticker.
        Body("The pit is quiet. We are still sniffing ${pairs?.let { Fmt.count(it) } ?: "…"} pairs.", Modifier, 12)
        Spacer(Modifier.height(16.dp))
        PrimaryButton("WHO IS BUYING →", Modifier, RT.cyan, Color(0xFF5CF0FF), onClick = onWhoIsBuying)
        Spacer(Modifier.height(10.dp))
        GhostButton("CLOCK'S DEAD · STILL TRADEABLE →", onClick = onClockDead)
    }
}

/** One pit card: slides in when it first appears; a sideways swipe of more than 110px dismisses it. */
@Composable
private fun PitRunnerRow(
    runner: Runner,
    onSend: (Runner) -> Unit,
    onOpenForm: (Runner) -> Unit,
    onTap: (Runner) -> Unit,
    onHold: (Runner) -> Unit,
    onDismiss: (Runner) -> Unit,
) {
    // Starting at false and setting true in an effect gives AnimatedVisibility a false-to-true
    // change, so the enter animation plays. Starting at true would show the card with no slide-in.
    var visible by remember { mutableStateOf(false) }
    // Keyed on runner.id, so it runs once per card identity and not on every countdown tick.
    LaunchedEffect(runner.id) { visible = true }
    // The card enters from a third of its height above its place, fading in over 220 ms. No exit
    // is given, so dismissal is left to the list update.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(
            animationSpec = tween(durationMillis = 220, easing = Ease.standard),
            initialOffsetY = { height -> -height / 3 },
        ) + fadeIn(tween(220)),
    ) {
        // Each callback is bound to this row's runner, so SignalCard needs no arguments to report
        // which card acted.
        SignalCard(
            runner = runner,
            modifier = Modifier.pointerInput(runner.id) {
                var dragged = 0f
                // The total is signed and compared by absolute value, so either direction
                // dismisses. Example: +80 then -30 ends at 50 and the card stays, while -120
                // dismisses it. The total resets after every end or cancel.
                detectHorizontalDragGestures(
                    onDragEnd = {
                        if (abs(dragged) > 110f) onDismiss(runner)
                        dragged = 0f
                    },
                    onDragCancel = { dragged = 0f },
                    onHorizontalDrag = { _, dragAmount -> dragged += dragAmount },
                )
            },
            onSend = { onSend(runner) },
            onOpenForm = { onOpenForm(runner) },
            onOpen = { onTap(runner) },
            onActivate = { onHold(runner) },
        )
    }
}
