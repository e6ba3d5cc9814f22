/*
 * Draws a leaderboard screen in Compose. TopRatsScreen holds the quote currency, the fetched
 * board, an error message and a loading flag, and fetches again whenever the quote changes. It
 * then shows a loading message, an error panel or a lazy list of rows. TopRatsHeader shows the
 * season label, the racer count, a SOL/ETH toggle that writes back to the quote, and a countdown
 * made by formatSeasonClock. LeaderRow draws each entry and picks its accent colour and medal from
 * the rank or from the viewer flag.
 */
package online.galvivio.runner.ui.screens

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.net.TopRatRow
import online.galvivio.runner.net.TopRatsBoard
import online.galvivio.runner.ui.components.Body
import online.galvivio.runner.ui.components.Label
import online.galvivio.runner.ui.components.Value
import online.galvivio.runner.ui.components.WheelMark
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

@Composable
fun TopRatsScreen() {
    // The four values are remembered across recompositions. loading starts true, so the first
    // frame shows the loading message and not an empty list.
    var quote by remember { mutableStateOf("SOL") }
    var board by remember { mutableStateOf<TopRatsBoard?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }

    // Keyed on quote, so a toggle change cancels any fetch still running and starts a new one.
    // Setting the same quote again changes nothing and does not restart it.
    LaunchedEffect(quote) {
        loading = true
        // The fetch runs on the IO dispatcher to keep network work off the main thread. It returns
        // a Result, so a failure comes back as a value and is not thrown into the effect.
        val result = withContext(Dispatchers.IO) { fetchTopRats(quote) }
        // loading is cleared before the result is checked, so both success and failure leave the
        // loading state.
        loading = false
        // A success clears error. A failure keeps the last board and shows the message cut to 48
        // characters, or a fixed text when the message is null.
        result.onSuccess { board = it; error = null }
            .onFailure { error = it.message?.take(48) ?: "LOAD FAILED" }
    }

    // Copied into a plain val so that null checks smart-cast; a delegated state property cannot
    // smart-cast.
    val b = board
    Column(Modifier.fillMaxSize()) {
        // Until a board arrives, the header uses fallback values. Zero seconds makes
        // formatSeasonClock show ENDED.
        TopRatsHeader(
            seasonLabel = b?.seasonLabel ?: "SEASON 3",
            racing = b?.racing ?: 0,
            secondsRemaining = b?.secondsRemaining ?: 0,
            quote = quote,
            onQuoteChange = { quote = it },
        )

        // The order of the checks matters. During a refetch the loading message wins over an older
        // error, and an error wins over any board that is kept.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("SNIFFING…", color = RT.ashDim, style = monoPx(12, letterSpacingEm = 0.14f))
            }
            error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Value("BOARD DOWN", size = 16)
                    Spacer(Modifier.height(8.dp))
                    // The branch guard makes error non-null here, but Kotlin cannot smart-cast a
                    // delegated var, so the !! is needed.
                    Body(error!!, size = 11)
                }
            }
            else -> LazyColumn(
                contentPadding = PaddingValues(start = Space.screen, end = Space.screen, top = 4.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val rows = b?.rows ?: emptyList()
                if (rows.isEmpty()) {
                    item { Body("NO RATS YET", size = 11) }
                } else {
                    // LazyColumn keys must be unique, so each handle must appear only once in
                    // rows. Highlighting goes by list position, not by row.rank: the first three
                    // entries get it.
                    itemsIndexed(rows, key = { _, row -> row.handle }) { index, row ->
                        LeaderRow(row, quote, highlight = index < 3)
                    }

                    item { Spacer(Modifier.height(4.dp)) }

                    // The viewer's row is added after the spacer only when the board has me. The
                    // gap line appears only for a positive gap, for example "<Fmt.sol(gap)> SOL TO
                    // TOP 40".
                    b?.me?.let { me ->
                        item { LeaderRow(me, quote, isMine = true) }
                        val gap = b?.gapToTop40Sol
                        if (gap != null && gap > 0) {
                            item { Body("${Fmt.sol(gap)} $quote TO TOP 40", size = 11) }
                        }
                    }
                }
            }
        }
    }
}

/** Logo, RACING count, quote toggle and season clock. */
@Composable
private fun TopRatsHeader(
    seasonLabel: String,
    racing: Int,
    secondsRemaining: Int,
    quote: String,
    onQuoteChange: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Space.screen, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WheelMark(size = 28)
        Spacer(Modifier.width(10.dp))
        // weight(1f) takes the spare width, which pushes the toggle and the clock to the right
        // edge.
        Column(Modifier.weight(1f)) {
            Label("TOP RATS · $seasonLabel", size = 7, letterSpacingEm = 0.12f)
            Text(
                text = "${Fmt.count(racing)} RACING",
                color = RT.ink,
                style = displayPx(18, FontWeight.Bold),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Tapping an option calls onQuoteChange. In TopRatsScreen this sets quote, which
            // triggers the reload effect.
            listOf("SOL", "ETH").forEach { option ->
                val on = option == quote
                Text(
                    text = option,
                    color = if (on) RT.butter else RT.ashDim,
                    style = monoPx(8, FontWeight.Medium, 0.08f),
                    modifier = Modifier
                        .clip(Radius.xs)
                        .background(if (on) RT.butter.copy(alpha = 0.12f) else Color.Transparent)
                        .border(1.dp, if (on) RT.butter.copy(alpha = 0.40f) else RT.rail, Radius.xs)
                        .clickable { onQuoteChange(option) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
        }
        Spacer(Modifier.width(6.dp))
        // A pill with a violet-to-magenta gradient holds the countdown; the text colour is fixed
        // so it stays readable on the gradient.
        Box(
            modifier = Modifier
                .clip(Radius.pill)
                .background(Brush.linearGradient(listOf(RT.violet, RT.magenta)), Radius.pill)
                .padding(horizontal = 10.dp, vertical = 5.dp),
        ) {
            Text(
                text = formatSeasonClock(secondsRemaining),
                color = Color(0xFF0B0508),
                style = displayPx(12, FontWeight.Bold),
            )
        }
    }
}

/** Season prize pot banner, shown in the board's quote currency. */
@Composable
private fun SeasonPotBanner(pot: Double?, currency: String) {
    // A null pot shows a dash instead of an amount.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.md)
            .background(Brush.linearGradient(listOf(
                RT.violet.copy(alpha = 0.16f),
                RT.magenta.copy(alpha = 0.10f),
            )), Radius.md)
            .border(1.dp, RT.violet.copy(alpha = 0.36f), Radius.md)
            .padding(horizontal = 11.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("SEASON POT ", color = RT.violet, style = monoPx(9, letterSpacingEm = 0.06f))
        Text(
            text = pot?.let { "${Fmt.sol(it)} $currency" } ?: "—",
            color = RT.ink,
            style = displayPx(13, FontWeight.Bold),
        )
        Text(" · TOP 10 SPLIT IT", color = RT.violet, style = monoPx(9, letterSpacingEm = 0.06f))
    }
}

/** Ranks 1-3 get gold/silver/bronze accents and medals; the viewer's own row is tinted butter. */
@Composable
fun LeaderRow(row: TopRatRow, currency: String, highlight: Boolean = false, isMine: Boolean = false) {
    // isMine is checked first, so the viewer's row stays butter even when it ranks in the top
    // three.
    val accent = when {
        isMine -> RT.butter
        row.rank == 1 -> RT.gold
        row.rank == 2 -> Color(0xFFCBD9EC)
        row.rank == 3 -> Color(0xFFC8871A)
        else -> RT.violet
    }
    val medal = when {
        isMine -> "🐀"
        row.rank == 1 -> "👑"
        row.rank == 2 -> "🥈"
        row.rank == 3 -> "🥉"
        else -> "🐀"
    }
    // hitRate is treated as a fraction. For 0.456 it gives 45.6, toInt truncates that to 45, and
    // the text is "45%". A null rate shows a dash.
    val hit = row.hitRate?.let { "${(it * 100).toInt()}%" } ?: "—"
    val meta = buildString {
        append("${row.runsSent} runs · $hit")
        if (row.tierLabel.isNotBlank()) append(" · ${row.tierLabel}")
        if (isMine) insert(0, "YOU · ")
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.md)
            .background(if (isMine) RT.butter.copy(alpha = 0.08f) else RT.pit, Radius.md)
            .border(1.dp, when {
                isMine -> RT.butter
                highlight -> accent.copy(alpha = 0.45f)
                else -> RT.rail
            }, Radius.md)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = row.rank.toString(),
            color = when {
                isMine -> RT.butter
                highlight -> accent
                else -> RT.ashDim
            },
            style = monoPx(12, FontWeight.Bold),
            modifier = Modifier.width(28.dp),
        )
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(accent.copy(alpha = 0.13f), CircleShape)
                .border(1.dp, accent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(medal, style = monoPx(12))
        }
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f)) {
            Text(row.handle, color = RT.ink, style = displayPx(14, FontWeight.Bold))
            Text(meta.uppercase(), color = RT.ashDim, style = monoPx(8, letterSpacingEm = 0.06f))
        }
        // A haul of exactly zero counts as a gain colour, because the check is >= 0.
        Text(
            text = "${Fmt.solSigned(row.haul)} $currency",
            color = if (row.haul >= 0) RT.gain else RT.blood,
            style = displayPx(14, FontWeight.Bold),
        )
    }
}

/**
 * Seconds of zero or less show ENDED. 90061 is 1 day plus 3661 seconds, so it shows "1d 1h". Under
 * a day, 7260 shows "2h 1m" and 45 shows "0h 0m". Leftover seconds are always dropped.
 */
private fun formatSeasonClock(seconds: Int): String =
    if (seconds <= 0) "ENDED"
    else if (seconds / 86_400 > 0) "${seconds / 86_400}d ${(seconds % 86_400) / 3_600}h"
    else "${seconds / 3_600}h ${(seconds % 3_600) / 60}m"
