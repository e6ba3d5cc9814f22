/*
 * Shows a token the user does not hold, in one of three layouts picked by two flags: a default
 * glance, a glance above a ticket sheet, and a full-frame sizing view. Each live figure prefers
 * PitFeed values and falls back to the Runner snapshot. Signals supplies the list of fires, and
 * the list is re-read whenever the signal store's rev changes. The ticket plan lives in local
 * state: every edit from the sheet replaces it and is saved to TicketPlanStore, and sending passes
 * the current plan to onSend. A local countdown decides the off-clock labels, and two helpers turn
 * timestamps into epoch millis and into short age labels.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.delay
import kotlin.math.abs
import online.galvivio.runner.data.Cheese
import online.galvivio.runner.data.Floor
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.Runner
import online.galvivio.runner.data.SearchLogic
import online.galvivio.runner.data.TicketPlanStore
import online.galvivio.runner.net.PitFeed
import online.galvivio.runner.net.RunnerSocket
import online.galvivio.runner.net.Signals
import online.galvivio.runner.ui.components.FitText
import online.galvivio.runner.ui.components.LwcStack
import online.galvivio.runner.ui.components.SheetUp
import online.galvivio.runner.ui.components.TokenAvatar
import online.galvivio.runner.ui.components.TokenLine
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.display
import online.galvivio.runner.ui.theme.mono
import online.galvivio.runner.ui.theme.body
import androidx.compose.foundation.border

/** Runner screen when not holding: glance, ticket sheet, SEND IT and WATCH. */
@Composable
fun RunNotHoldingScreen(
    runner: Runner, multiplier: Double = 1.0, holders: Int?, onSend: (TicketPlan) -> Unit,
    onWatch: () -> Unit, onStory: () -> Unit = {}, initialPlan: TicketPlan, maxUsd: Double?, minUsd: Double?,
    armed: Boolean = false, note: String? = null,
    onEdit: () -> Unit = {}, onAdjust: () -> Unit = {},
    startOpen: Boolean = false,
    granted: Boolean? = null, locked: Boolean = false,
    onSheetDismiss: () -> Unit = {},
    onBack: () -> Unit,
) {
    // Every piece of local state is keyed on runner.id, so switching to another runner resets it;
    // startOpen only seeds the first value and later changes to it are ignored.
    var ticketOpen by remember(runner.id) { mutableStateOf(startOpen) }
    var ticketMode by remember(runner.id) { mutableStateOf(false) }
    // The plan is seeded from initialPlan only when the runner changes; after that, sheet edits
    // are the only thing that replaces it.
    var plan by remember(runner.id) { mutableStateOf(initialPlan) }
    // Store the current plan so the next ticket starts from it.
    fun save() = TicketPlanStore.save(runner.isRh, plan.stackSol, plan.cheesePct, plan.floorPct, plan.tailKeep, plan.curfewMin)
    // The countdown starts from the snapshot's secondsLeft and then runs locally, without
    // re-reading the runner while the same id stays on screen.
    var secondsLeft by remember(runner.id) { mutableIntStateOf(runner.secondsLeft) }

    // Lift the nav dock out of the way of the UI's bottom sheets.
    LaunchedEffect(ticketOpen) { SheetUp.up.value = ticketOpen }
    // The key Unit runs this once when the screen enters composition, and the returned result's
    // dispose runs when it leaves.
    DisposableEffect(Unit) { RunNotHoldingSheetDisposable() }

    // Tick the countdown down once a second.
    LaunchedEffect(runner.id) {
        // The loop stops at zero, so a runner that arrives with secondsLeft of zero or less never
        // ticks and is off clock at once; a new runner.id cancels the loop and restarts it.
        while (secondsLeft > 0) {
            delay(1000)
            secondsLeft -= 1
        }
    }
    // Point the chart socket at this token and seed its trade signals.
    LaunchedEffect(runner.mint) {
        // A blank mint skips both calls, and the effect runs again only when the mint string
        // changes.
        if (runner.mint.isNotBlank()) {
            RunnerSocket.setChart(runner.mint)
            Signals.seed(runner.mint)
        }
    }
    // Once true, this swaps the countdown for the OFF CLOCK chip, relabels the send button and is
    // passed into both ticket sheets.
    val offClock = secondsLeft <= 0
    // subscribe to signal-store revs so a newly-streamed fire on this mint repaints
    // the signal count and story without leaving the view.
    val signalRev = Signals.rev.value
    // Because signalRev is part of the remember key, each new rev re-reads the list for this mint;
    // a mint with no entry gives an empty list rather than null.
    val list = remember(runner.mint, signalRev) { Signals.byMint[runner.mint] ?: emptyList() }
    // Entry anchor for the chart marks: the breach time, else the fire time.
    val firedAtMs = remember(runner.firedAt, runner.breachAt) {
        // Null when both fields are missing or parseIsoMs cannot read the chosen string; breachAt
        // wins even if firedAt is also set.
        parseIsoMs(runner.breachAt ?: runner.firedAt)
    }
    // Price at the fire: the recorded one, else backed out of the live price and the % since the fire.
    val firePx = remember(runner.id) {
        // For example, a live price of 1.5 and a pctSinceFire of 50 give 1.5 / 1.5 = 1.0; this is
        // keyed only on runner.id, so it is not recomputed as the live price moves.
        runner.priceUsdAtFire?.takeIf { it > 0 }
            ?: runner.pctSinceFire
                ?.let { pct -> runner.priceUsd?.takeIf { it > 0 }?.let { it / (1 + pct / 100.0) } }
    }
    // Live close from PitFeed, keyed on its rev so it repaints on each update;
    // falls back to the snapshot price. Holders prefer PitFeed too.
    val pitRev = PitFeed.rev[runner.mint] ?: 0
    // A missing or non-positive PitFeed close falls back to the snapshot price; a mint with no rev
    // yet reads as rev 0.
    val nowPx = remember(runner.mint, pitRev) { PitFeed.close[runner.mint] }?.takeIf { it > 0 } ?: runner.priceUsd
    // Live market cap from PitFeed, else the snapshot.
    val mcap = remember(runner.mint, pitRev) { PitFeed.mcap[runner.mint] } ?: runner.mcapUsd
    // With a fire price of 1.0 and a live price of 1.5 this gives 50.0; if either price is
    // missing, the snapshot's pctSinceFire is used as it stands.
    val pctSince: Double? = if (firePx != null) nowPx?.let { (it / firePx - 1) * 100 } ?: runner.pctSinceFire
        else runner.pctSinceFire
    // Read on every composition without remember, so it shows whatever PitFeed holds at that
    // moment.
    val holdersNow = PitFeed.holders[runner.mint] ?: runner.holders

    // DEX chip: the runner's dex name, else the channel of the latest signal that has one.
    val dexName = runner.dexName
        ?: list.lastOrNull { !it.channel.isNullOrBlank() }?.channel

    // Exactly one of the three branches below renders: the sizing view when the sheet is open in
    // ticket mode, the glance-plus-sheet when it is only open, else the default glance.
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
            Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The back glyph is kept at least Space.hit tall so the touch target is larger
                // than the text.
                Text("‹", style = mono(12), color = RT.ash,
                    modifier = Modifier.heightIn(min = Space.hit).wrapContentHeight().clickable { onBack() })
                TokenAvatar(runner.symbol, size = 22, mint = runner.mint)
                Text("$${runner.symbol}", style = display(15, FontWeight.Bold), color = RT.ink)
                Spacer(Modifier.weight(1f))
                // While the clock runs, the same spot shows the formatted countdown in magenta
                // instead of the chip.
                if (offClock) Text("OFF CLOCK", style = mono(10, spacing = .08f), color = RT.cyan,
                    modifier = Modifier.background(RT.cyan.copy(alpha = .13f), RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 3.dp))
                else Text("${Fmt.countdown(secondsLeft)} left", style = mono(10, spacing = .08f), color = RT.magenta)
            }
            TokenLine(runner.name, dexName, runner.mint, runner.chain)


            // SIZE mode: ledger + sheet TAKE THE WHOLE FRAME (no chart/stats stack above it)
            if (ticketOpen && ticketMode) {
                // A fixed 64dp ledger row replaces the headline, so the sheet below gets the rest
                // of the frame.
                Row(Modifier.fillMaxWidth().height(64.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column {
                        Text(pctSince?.let { Fmt.pct(it) } ?: "—",
                            style = display(20, FontWeight.Bold).copy(lineHeight = 20.sp), color = RT.ink)
                        Text(buildAnnotatedString {
                            withStyle(SpanStyle(color = RT.ash)) {
                                // Price and market cap are joined only when present; if both are
                                // missing the string is empty and the holders label is written
                                // without a leading separator.
                                val prices = listOfNotNull(nowPx?.let { Fmt.usd(it) }, mcap?.let { SearchLogic.fmtMcap(it) }).joinToString(" · ")
                                append(prices)
                                append(if (prices.isNotEmpty()) " · holders " else "holders ")
                            }
                            // The %,d format groups thousands in the default locale, so 12345
                            // shows as 12,345.
                            withStyle(SpanStyle(color = RT.cyan)) { append(holdersNow?.let { "%,d".format(it) } ?: "—") }
                        }, style = mono(10, spacing = .02f))
                    }
                }
                // Every plan change from the sheet is stored and saved at once; both ticketMode
                // callbacks clear only ticketMode, so leaving size mode drops back to the
                // glance-plus-sheet view.
                TicketSheet(plan, multiplier, { plan = it; save() }, true, {}, { ticketMode = false }, { ticketMode = false },
                    nowPx, minUsd, maxUsd, offClock, false, armed, note, onEdit, onAdjust, { onSend(plan) },
                    Modifier.weight(1f), granted, locked, onSheetDismiss)
            } else if (ticketOpen) {
                // The glance-plus-sheet view: the headline shrinks to the percent move, and the
                // chart gives way to the ticket sheet.
                Spacer(Modifier.height(12.dp))
                // Headline: % move since the fire.
                Text(pctSince?.let { Fmt.pct(it) } ?: "—",
                    style = display(42, FontWeight.Bold).copy(letterSpacing = (-0.01).em, lineHeight = 42.sp),
                    color = RT.ink, maxLines = 1)
                FitText(
                    buildString {
                        append(listOfNotNull(nowPx?.let { Fmt.usd(it) }, mcap?.let { SearchLogic.fmtMcap(it) }).joinToString(" · "))
                        // isNotEmpty checks the builder itself, so the separator appears only when
                        // a price or market cap was written.
                        if (isNotEmpty()) append(" · ")
                        append("since the fire")
                    },
                    mono(12, spacing = .02f), color = RT.ash,
                    modifier = Modifier.padding(top = 2.dp),
                )
                Spacer(Modifier.height(6.dp))
                // The chart takes the space left above the ticket sheet, capped lower when access is denied.
                BoxWithConstraints(Modifier.weight(1f)) {
                    // For example, a maxHeight of 500dp gives 436dp, capped to 352dp, or 324dp
                    // when granted is false; a maxHeight of 200dp gives 136dp, raised to the 160dp
                    // floor.
                    val h = (maxHeight - 64.dp).coerceIn(160.dp, if (granted == false) 324.dp else 352.dp)
                    // key Cheese/Floor tick marks to the sheet's live plan selections
                    val plan = plan
                    LwcStack(runner.mint, runner.chain, runner.symbol, fillMs = null,
                        sellPct = plan.cheesePct, floorPct = plan.floorPct, keepPct = plan.tailKeep,
                        takeProfitUsd = 0L, rugged = false, fired = firedAtMs,
                        pitOff = true, breached = firePx, maxH = h.value.toInt(), 64)
                }
                // Opening here sets ticketMode to switch into the full-frame view; the sheet's
                // height grows from 244dp to 300dp when granted is false, which matches the lower
                // chart cap above.
                TicketSheet(plan, multiplier, { plan = it; save() }, false,
                    { ticketMode = true }, {}, { ticketOpen = false },
                    nowPx, minUsd, maxUsd, offClock, false, armed, note, onEdit, onAdjust, { onSend(plan) },
                    Modifier.height(if (granted == false) 300.dp else 244.dp), granted, locked, onSheetDismiss)
            } else {
                // The default glance: market cap as the headline, the signal summary, the chart
                // and story, and the two action buttons.
                Spacer(Modifier.height(12.dp))
                // Headline: live market cap.
                Text(mcap?.let { SearchLogic.fmtMcap(it) } ?: "—",
                    style = display(52, FontWeight.Bold).copy(letterSpacing = (-0.01).em, lineHeight = 52.sp),
                    color = RT.butter, maxLines = 1)
                FitText(
                    buildString {
                        append(nowPx?.let { Fmt.usd(it) } ?: "—")
                        if (pctSince != null) append(" · ${Fmt.pct(pctSince)} since the fire")
                        // The market cap at the fire is appended only when the snapshot has one.
                        runner.mcapUsdAtFire?.let { append(" at ${SearchLogic.fmtMcap(it)}") }
                        firedAtMs?.let { append(" · ${sinceLabel(it)}") }
                    },
                    mono(12, spacing = .02f), color = RT.ash,
                    modifier = Modifier.padding(top = 2.dp),
                )
                // Signal count, age of the first fire and holder change, on one line.
                val n = list.size
                Text(buildAnnotatedString {
                    if (n > 0) {
                        withStyle(SpanStyle(color = RT.ink)) { append("Fired on ") }
                        withStyle(SpanStyle(color = RT.ink, fontWeight = FontWeight.SemiBold)) {
                            append(if (n == 1) "1 signal" else "$n signals")
                        }
                        // Signal timestamps are compared in seconds, and n > 0 guarantees that
                        // first() exists; for example, an age of 4000 seconds shows as 1h, and
                        // clock skew below zero is clamped to 0s.
                        val ago = (System.currentTimeMillis() / 1000 - list.first().tsEpoch).coerceAtLeast(0)
                        withStyle(SpanStyle(color = RT.ink)) {
                            append(" in ${if (ago < 60) "${ago}s" else if (ago < 3600) "${ago / 60}m" else "${ago / 3600}h"}.")
                        }
                    } else {
                        withStyle(SpanStyle(color = RT.ink)) { append("No fires on this token yet.") }
                    }
                    // This uses the holders parameter, a change count, not holdersNow; zero or
                    // null hides the clause, and a positive value gets a plus sign, so 5 shows as
                    // +5 and -3 as -3.
                    if (holders != null && holders != 0) {
                        withStyle(SpanStyle(color = RT.ink)) { append(" Holders ") }
                        withStyle(SpanStyle(color = RT.cyan, fontWeight = FontWeight.SemiBold)) { append(if (holders > 0) "+$holders" else "$holders") }
                        withStyle(SpanStyle(color = RT.ink)) { append(" since.") }
                    }
                }, modifier = Modifier.padding(top = 8.dp), style = body(15).copy(lineHeight = 21.sp))
                Spacer(Modifier.height(8.dp))
                // Outro: the live chart and the signal story scroll if they overflow;
                // the buttons stay below.
                Box(Modifier.weight(1f)) {
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                        // Live chart with the default cheese and floor marks.
                        LwcStack(runner.mint, runner.chain, runner.symbol, fillMs = null,
                            sellPct = Cheese.WEDGE.pct, floorPct = Floor.STEADY.pct?.let { abs(it) }, keepPct = null,
                            takeProfitUsd = 0L, fired = firedAtMs,
                            pitOff = true, breached = firePx)
                        Spacer(Modifier.height(12.dp))
                        StoryList(list, 0L, onStory) { onStory() }
                        Spacer(Modifier.height(20.dp))
                    }
                    // The 20dp gradient over the bottom of the scroll area fades overflowing
                    // content into the background colour above the buttons.
                    Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(20.dp).background(Brush.verticalGradient(listOf(Color.Transparent, RT.void))))
                }
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // WATCH is always available.
                    Box(Modifier.weight(1f)) { GhostWide("WATCH", onWatch) }
                    // Both labels only open the ticket sheet without ticket mode, so sending
                    // always goes through the sheet first.
                    Box(Modifier.weight(1f)) { MagentaWide(if (offClock) "GRAB IT ANYWAY" else "SEND IT", { ticketOpen = true }) }
                }
                Spacer(Modifier.height(12.dp))
            }
    }
}

/**
 * When active is false, the click is disabled and both the fill and the label switch to the dimmed
 * colours.
 */
@Composable fun MagentaWide(label: String, onClick: () -> Unit, active: Boolean = true) {
    val shape = RoundedCornerShape(8.dp)
    Box(Modifier.fillMaxWidth().height(52.dp).clip(shape).background(if (active) RT.magenta else RT.pit2).clickable(enabled = active, onClick = onClick), contentAlignment = Alignment.Center) {
        FitText(label, display(13, FontWeight.Bold), color = if (active) Color(0xFF0B0508) else RT.ashDim)
    }
}

/**
 * An outlined button with no active flag, so it is always clickable.
 */
@Composable fun GhostWide(label: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Box(Modifier.fillMaxWidth().height(52.dp).clip(shape).border(1.dp, RT.rail, shape).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        FitText(label, display(13, FontWeight.Bold), color = RT.ink)
    }
}

/** "3m ago"-style label for an epoch-millis timestamp. */
fun sinceLabel(ms: Long): String {
    // Timestamps in the future clamp to 0s ago, and integer division truncates, so 125000ms
    // becomes 125s, which shows as 2m ago.
    val s = ((System.currentTimeMillis() - ms) / 1000).coerceAtLeast(0)
    return when { s < 60 -> "${s}s ago"; s < 3600 -> "${s / 60}m ago"; else -> "${s / 3600}h ago" }
}

/** Parses an ISO-8601 timestamp or a numeric epoch to millis; fractional seconds are trimmed to 3 digits. */
fun parseIsoMs(raw: String?): Long? {
    // Null or blank input yields null before any parsing is attempted.
    if (raw.isNullOrBlank()) return null
    // Fractions longer than three digits are cut to milliseconds, so .123456 becomes .123; raw is
    // left untouched for the numeric fallback.
    val s = raw.replace(Regex("""(\.\d{3})\d+"""), "$1")
    // An offset-bearing form is tried first, then the string as UTC with Z appended when it has
    // none; failing both, a number above 1e12 is taken as millis and anything else as seconds
    // times 1000, so 1.7e9 becomes 1.7e12.
    return runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
        ?: runCatching { Instant.parse(if (s.endsWith("Z")) s else "${s}Z").toEpochMilli() }.getOrNull()
        ?: raw.toDoubleOrNull()?.let { if (it > 1e12) it.toLong() else (it * 1000).toLong() }
}
