/*
 * Builds the race board from a list of runs and a watcher state. The runs are sorted by
 * progressToCheese, highest first, and their USD value and unrealized P&L are summed. The screen
 * then draws a header, the watcher strip, an optional banner and a selling notice, and the dozing
 * alert when the state is DOZING. Below that comes either an empty-state message or a lazy list of
 * lanes, a count footer and the watchlist pins. The screen keeps no state of its own: every tap
 * goes back out through the callbacks, and the pins are read from Watchlist on each composition.
 */
package online.galvivio.runner.ui.screens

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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.Run
import online.galvivio.runner.data.WatcherState
import online.galvivio.runner.data.Watchlist
import online.galvivio.runner.ui.components.Body
import online.galvivio.runner.ui.components.Label
import online.galvivio.runner.ui.components.PrimaryButton
import online.galvivio.runner.ui.components.RaceLane
import online.galvivio.runner.ui.components.Value
import online.galvivio.runner.ui.components.WatcherStrip
import online.galvivio.runner.ui.components.WheelMark
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.display
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.mono
import online.galvivio.runner.ui.theme.monoPx

/**
 * RaceScreen — the race board:
 *   • a header with the total USD value and the unrealized P&L chip
 *   • the watcher strip (is the price evaluator actually watching?)
 *   • a dozing warning + bail-everything button while the watcher dozes
 *   • the live lane board, leader first (it's a race), then the watchlist pins
 */
@Composable
fun RaceScreen(
    runs: List<Run>,
    watcher: WatcherState,
    selling: Boolean = false,
    /** Shown in blood under the watcher strip when set. */
    banner: String? = null,
    onOpenRun: (Run) -> Unit,
    onBail: (Run) -> Unit,
    onBailEverything: () -> Unit,
    /** Called when a watchlist pin row is tapped. */
    onOpenPin: (Watchlist.Pin) -> Unit = {},
) {
    // Pins are read from Watchlist, not passed in as a parameter. They are drawn only in the
    // non-empty branch below, so with no runs no pins appear.
    val pins = Watchlist.pins
    // This makes a new sorted list and leaves runs as it was. The sort is stable, so ties keep
    // their input order. Example: progress 0.2, 0.9, 0.5 gives 0.9, 0.5, 0.2.
    val leaderFirst = runs.sortedByDescending { it.progressToCheese }

    // A total is only claimed when every run has a USD figure; no runs sum to zero.
    val totalUsd = when {
        runs.isEmpty() -> 0.0
        // A single missing figure turns the total into null. Example: values 12.0 and null give
        // null, not 12.0. Because that case is handled here, the !! on the next line cannot throw.
        runs.any { it.valueUsd == null } -> null
        else -> runs.sumOf { it.valueUsd!! }
    }
    // Unrealized P&L follows the same rule. Example: -3.0 and 5.0 sum to 2.0, which shows the gain
    // chip.
    val totalPnl = when {
        runs.isEmpty() -> 0.0
        runs.any { it.unrealizedUsd == null } -> null
        else -> runs.sumOf { it.unrealizedUsd!! }
    }

    // The header, the strip and the alert take only the height they need. The empty state or the
    // list below then fills the rest.
    Column(Modifier.fillMaxSize()) {
        // Header: total value of all runs + a chip with the unrealized P&L.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Space.screen, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WheelMark(28)
            Spacer(Modifier.width(10.dp))
            // The weight lets this text column take the space between the mark and the chip, which
            // pushes the chip to the right edge.
            Column(Modifier.weight(1f)) {
                Label("IN THE RACE · USD", size = 7, letterSpacing = 0.14f)
                Text(
                    Fmt.usd(totalUsd),
                    color = RT.ink,
                    style = displayPx(18, FontWeight.Bold),
                )
            }
            // A null P&L counts as gained, so an unknown total gets the gain colours while its
            // text shows a dash.
            val gained = totalPnl == null || totalPnl >= 0.0
            val chip = if (gained) listOf(RT.gain, RT.cyan) else listOf(RT.blood, RT.magenta)
            Box(
                Modifier
                    .clip(Radius.pill)
                    .background(Brush.linearGradient(chip), Radius.pill)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            ) {
                Text(
                    when {
                        // Null is checked first, so the comparisons below act on a known Double.
                        totalPnl == null -> "—"
                        // The loss branch formats the absolute value and lets the arrow carry the
                        // sign. Example: -7.5 shows as "▼ " plus Fmt.usd(7.5).
                        totalPnl >= 0.0 -> "▲ " + Fmt.usd(totalPnl)
                        else -> "▼ " + Fmt.usd(abs(totalPnl))
                    },
                    color = Color(0xFF0B0508),
                    style = displayPx(12, FontWeight.Bold),
                )
            }
        }

        Column(Modifier.padding(horizontal = Space.screen)) {
            // openCount is the number of runs passed in, so it matches the footer count.
            WatcherStrip(state = watcher, openCount = runs.size)
            // The spacer is added only with the banner, so no gap is left when there is no banner.
            if (banner != null) {
                Spacer(Modifier.height(8.dp))
                Text(banner, color = RT.blood, style = monoPx(9))
            }
            if (selling) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "SELLING ON-CHAIN…",
                    color = RT.amber,
                    style = monoPx(8, letterSpacing = 0.10f),
                )
            }
        }

        // DOZING alert, with the one button that matters.
        if (watcher == WatcherState.DOZING) {
            Spacer(Modifier.height(10.dp))
            // The alert gets the same formatted total as the header, so the button shows the
            // figure the header shows. The same onBailEverything is passed whether or not selling
            // is set; only the label changes.
            DozingAlert(usd = Fmt.usd(totalUsd), modifier = Modifier.padding(horizontal = Space.screen), selling = selling, onBailEverything = onBailEverything)
        }

        // With no runs, the centred message takes all the remaining space and neither the footer
        // nor the pins are drawn.
        if (runs.isEmpty()) {
            Column(
                Modifier.fillMaxSize().padding(Space.screen),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Value("NOTHING RUNNING", size = 16)
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = Space.screen, top = 12.dp, end = Space.screen, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying lanes by run id keeps each lane's identity when the leader order changes
                // between compositions. LazyColumn throws if two runs share an id.
                items(
                    leaderFirst,
                    key = { it.id },
                ) { run ->
                    RaceLane(
                        run = run,
                        onTap = { onOpenRun(run) },
                        onBail = { onBail(run) },
                    )
                }
                // This footer sits between the lanes and the pins. The pin keys below carry a
                // "pin:" prefix, so a mint equal to a run id does not repeat a key.
                item {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "${leaderFirst.size} RUNNING · TAP A LANE FOR THE CHART",
                        color = RT.ashDim,
                        style = monoPx(8, letterSpacing = 0.10f),
                    )
                }
                // Watchlist pins, keyed by mint.
                items(
                    pins,
                    key = { "pin:" + it.mint },
                ) { pin ->
                    Row(
                        Modifier.fillMaxWidth()
                            .heightIn(min = Space.hit)
                            .clickable { onOpenPin(pin) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // When the symbol is blank, the first six characters of the mint are used
                        // instead. Example: mint "ABCDEFGH" with a blank symbol shows "$ABCDEF".
                        Text(
                            "$" + (pin.symbol.ifBlank { pin.mint.take(6) }),
                            color = RT.ink,
                            style = display(15, FontWeight.Bold),
                        )
                        // The weighted spacer pushes the hint text to the right edge of the row.
                        Spacer(Modifier.weight(1f))
                        Text("TAP FOR THE CHART ›", color = RT.cyan, style = mono(9, letterSpacing = 0.14f))
                    }
                }
            }
        }
    }
}

/** Warning shown while the watcher dozes, with a bail-everything button. */
@Composable
private fun DozingAlert(usd: String, modifier: Modifier = Modifier, selling: Boolean = false, onBailEverything: () -> Unit) {
    // The order of modifiers matters here. Clipping comes before the tinted background and border
    // so both follow the rounded shape, and padding comes last so the content sits inside the
    // border.
    Column(
        modifier
            .fillMaxWidth()
            .clip(Radius.md)
            .background(RT.butter.copy(alpha = 0.08f), Radius.md)
            .border(BorderStroke(1.dp, RT.butter.copy(alpha = 0.34f)), Radius.md)
            .padding(12.dp),
    ) {
        Value("YOUR CHEESE WILL NOT FIRE RIGHT NOW", color = RT.butter, size = 13)
        Spacer(Modifier.height(6.dp))
        // This copy is fixed text; only the button label depends on the parameters.
        Body(
            "The evaluator lost its connection 40 seconds ago. Your runs are still open and tokens are still in your own wallet, but nothing is watching the price. Bail manually if you want out.",
            size = 11,
        )
        Spacer(Modifier.height(12.dp))
        // The label switches to the selling text while selling is true. usd is a string already
        // formatted by the caller.
        PrimaryButton(
            if (selling) "SELLING ON CHAIN…" else "BAIL EVERYTHING — $usd",
            bg = RT.amber,
            fg = Color(0xFF0B0508),
            onClick = onBailEverything,
        )
    }
}
