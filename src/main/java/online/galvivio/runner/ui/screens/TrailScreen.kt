/*
 * Shows one runner's sighting history: it fetches the trail for the runner's mint off the main
 * thread, then shows either a first-sighting panel or a headline delta plus a list of past
 * sightings, and ends with a send button. TrailScreen keeps the loaded trail and a failure flag,
 * both keyed on the mint, so a new mint starts empty and fetches again. The headline and every
 * SightingRow grade a sighting the same way: the percent change from its mcapUsdAtFire to the
 * current USD mcap. They also take its time from breachAtMs before firedAtMs. Both format that
 * time with ago.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.Runner
import online.galvivio.runner.net.GateNames
import online.galvivio.runner.net.TrailRepo
import online.galvivio.runner.ui.components.Label
import online.galvivio.runner.ui.components.PrimaryButton
import online.galvivio.runner.ui.components.ScreenTopBar
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

/**
 * The "have we seen you" prompt — the mobile read of the token's trail.
 * The headline is the token's move since its FIRST sighting; the list is every
 * sighting, newest first, each paid at the mcap it was caught at and graded
 * against NOW.
 *
 * A first sighting (total <= 1) gets a big clean "first time" slab with no
 * history.
 */
@Composable
fun TrailScreen(runner: Runner, onSend: () -> Unit, onBack: () -> Unit) {
    // Keyed on runner.mint so that switching tokens starts from null instead of briefly showing
    // the previous token's trail.
    var trail by remember(runner.mint) { mutableStateOf<TrailRepo.Trail?>(null) }
    var failed by remember(runner.mint) { mutableStateOf(false) }

    // Reruns whenever the mint changes, and Compose cancels the run still going for the old mint;
    // failed is cleared first so the label drops back to the loading text.
    LaunchedEffect(runner.mint) {
        failed = false
        // Only TrailRepo.fetch sits inside runCatching, so any exception it throws becomes null
        // and is reported as a failure rather than crashing the screen.
        val t = withContext(Dispatchers.IO) {
            GateNames.ensureLoaded()
            runCatching { TrailRepo.fetch(runner.mint) }.getOrNull()
        }
        // On failure trail keeps its previous value, which for a fresh mint is null.
        if (t == null) failed = true else trail = t
    }

    val t = trail
    val first = t?.first
    // Current mcap in USD: mcapUsd when present, else mcap.
    val nowUsd = runner.mcapUsd ?: runner.mcap
    // Stays false while loading, so neither the history block nor the first-sighting panel appears
    // until a trail arrives; a total of 0 also counts as a first sighting.
    val isFirstSight = t != null && t.total <= 1

    Column(
        Modifier.fillMaxSize().background(RT.pit).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
    ) {
        ScreenTopBar(if (isFirstSight) "FIRST SIGHTING" else "THE TRAIL", onBack)
        Row(verticalAlignment = Alignment.Bottom) {
            Text("$" + runner.symbol, color = RT.ink, style = displayPx(22, FontWeight.Bold))
            Spacer(Modifier.width(8.dp))
            if (t != null) {
                Text("· ${t.total}", color = RT.violet, style = displayPx(18, FontWeight.Bold))
            }
        }
        Spacer(Modifier.height(2.dp))
        // Branch order matters: failed is checked before the null trail, because a failed fetch
        // also leaves the trail null.
        Label(
            when {
                failed -> "TRAIL UNAVAILABLE"
                t == null -> "READING THE LEDGER…"
                isFirstSight -> "NEVER FLAGGED BEFORE"
                else -> "${t.total} SIGHTINGS · ACROSS EVERY BUILD"
            },
            size = 9,
            color = if (failed) RT.amber else RT.ashDim,
        )

        Spacer(Modifier.height(14.dp))

        if (t != null && !isFirstSight) {
            // The headline: what this token has done since its first sighting.
            // "First seen" grades that sighting's own mcap-at-fire against now —
            // the same basis as each row below.
            Row(
                Modifier.fillMaxWidth()
                    .background(RT.ink.copy(alpha = 0.03f), Radius.md)
                    .border(BorderStroke(1.dp, RT.rail), Radius.md)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Label("SINCE FIRST SIGHTING", size = 7)
                    Spacer(Modifier.height(3.dp))
                    // Compute the delta from mcapUsdAtFire / nowUsd when both are present,
                    // so the headline and each sighting row are consistent. Fall back to the
                    // server-side `pctSinceFirst` otherwise.
                    val atFire = first?.mcapUsdAtFire
                    // Example: atFire 50,000 and nowUsd 125,000 give (2.5 − 1) × 100 = 150; a
                    // missing or non-positive atFire, or no current price, falls back to the
                    // server value, and a null there shows "—".
                    val headlinePct: Double? = if (atFire != null && nowUsd != null && atFire > 0.0) {
                        (nowUsd / atFire - 1.0) * 100.0
                    } else {
                        t.pctSinceFirst
                    }
                    Text(
                        headlinePct?.let(Fmt::pct) ?: "—",
                        color = when { headlinePct == null -> RT.ash; headlinePct >= 0 -> RT.gain; else -> RT.blood },
                        style = displayPx(24, FontWeight.Bold),
                    )
                }
                Spacer(Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.End) {
                    Label("FIRST SEEN", size = 7)
                    Spacer(Modifier.height(3.dp))
                    // Anchor to breachAtMs; fall back to firedAtMs only when breachAtMs is
                    // absent. Same as each sighting row.
                    val firstSeenMs = first?.breachAtMs ?: first?.firedAtMs
                    // Unlike the rows, which append " AGO", this shows the bare age such as
                    // "3h12m".
                    Text(firstSeenMs?.let(::ago) ?: "—", color = RT.ink, style = displayPx(16, FontWeight.Bold))
                    first?.mcapUsdAtFire?.let {
                        Text("AT " + Fmt.usd(it), color = RT.ashDim, style = monoPx(8, letterSpacing = 0.1f))
                    }
                }
            }

            Spacer(Modifier.height(6.dp))
            Label("EACH ROW IS WHAT THIS TOKEN HAS DONE SINCE THAT SIGHTING", size = 7)

            Spacer(Modifier.height(14.dp))
            Label("EVERY SIGHTING · NEWEST FIRST · UPSIDE TO NOW", size = 8)
            // The list below sorts by breachAtMs, then firedAtMs; a sighting with neither
            // timestamp sorts as 0 and lands at the bottom.
            Spacer(Modifier.height(6.dp))

            // Newest first.
            t.recent.sortedByDescending { it.breachAtMs ?: it.firedAtMs ?: 0L }.forEach { s ->
                SightingRow(s, nowUsd)
            }
            // The trail can hold fewer sightings than its total; this note reports how many of the
            // total are listed, e.g. "NEWEST 20 OF 57".
            if (t.hasMore) {
                Spacer(Modifier.height(8.dp))
                Label("SHOWING THE NEWEST ${t.recent.size} OF ${t.total} · OLDER SIGHTINGS NOT PAGED YET", size = 7, color = RT.amber)
            }
        }

        // Mutually exclusive with the block above, since that one requires !isFirstSight; a null
        // trail shows neither.
        if (isFirstSight) {
            Column(
                Modifier.fillMaxWidth()
                    .background(RT.gain.copy(alpha = 0.06f), Radius.md)
                    .border(BorderStroke(1.dp, RT.gain.copy(alpha = 0.45f)), Radius.md)
                    .padding(14.dp),
            ) {
                Text("NOBODY HERE IS AHEAD OF YOU", color = RT.gain, style = displayPx(15, FontWeight.Bold))
                Spacer(Modifier.height(5.dp))
                Label("THIS IS THE FIRST TIME THIS TOKEN HAS CLEARED A GATE IN THE PIT.", size = 8)
            }
        }

        Spacer(Modifier.height(18.dp))
        // A countdown at or below zero swaps both the label and the colour; color and colorHi
        // always get the same value.
        PrimaryButton(
            if (runner.secondsLeft <= 0) "GRAB IT ANYWAY" else "SEND IT · " + Fmt.countdown(runner.secondsLeft),
            color = if (runner.secondsLeft <= 0) RT.cyan else RT.magenta,
            colorHi = if (runner.secondsLeft <= 0) RT.cyan else RT.magenta,
            onClick = onSend,
        )
        Spacer(Modifier.height(24.dp))
    }
}

/** One sighting row: sighting index, the gate, paid-at mcap, and the since-sighting delta. */
@Composable
private fun SightingRow(s: TrailRepo.Sighting, nowUsd: Double?) {
    val atFire = s.mcapUsdAtFire
    // Uses the same formula as the headline, so rows and headline agree; with no price, or a zero
    // or negative mcapUsdAtFire, the delta is null and shows "—" in ash.
    val delta = if (atFire != null && nowUsd != null && atFire > 0.0) (nowUsd / atFire - 1.0) * 100.0 else null
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        // Sighting index badge.
        Box(
            Modifier.size(22.dp)
                .background(RT.violet.copy(alpha = 0.14f), CircleShape)
                .border(BorderStroke(1.dp, RT.violet.copy(alpha = 0.5f)), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text("${s.appearanceN}", color = RT.violet, style = monoPx(8, FontWeight.SemiBold))
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Name fallback order: GateNames' lookup for the buildId, then the strategy, then the
            // first 8 characters of the buildId, then a dash. GateNames must already be loaded,
            // which the fetch effect ensures.
            Text(
                GateNames.nameFor(s.buildId) ?: s.strategy ?: s.buildId?.take(8) ?: "—",
                color = RT.ink,
                style = displayPx(13, FontWeight.Bold),
                maxLines = 1,
            )
            Text(
                buildString {
                    // Parts are joined with " · " only when text already precedes them, so a
                    // sighting without mcap shows just the age and one without either stays blank.
                    s.mcapUsdAtFire?.let { append("AT " + Fmt.usd(it)) }
                    (s.breachAtMs ?: s.firedAtMs)?.let {
                        if (isNotEmpty()) append(" · ")
                        append(ago(it) + " AGO")
                    }
                },
                color = RT.ashDim,
                style = monoPx(8, letterSpacing = 0.08f),
                maxLines = 1,
            )
        }
        Text(
            delta?.let(Fmt::pct) ?: "—",
            color = when { delta == null -> RT.ash; delta >= 0 -> RT.gain; else -> RT.blood },
            style = displayPx(13, FontWeight.Bold),
        )
    }
}

/** Compact age — "6d4h" / "3h12m" / "14m" / "42s". */
private fun ago(epochMs: Long): String {
    // Elapsed seconds are clamped at zero, so a timestamp ahead of the device clock shows "0s"
    // rather than a negative age.
    val s = ((System.currentTimeMillis() - epochMs) / 1000L).coerceAtLeast(0)
    val d = s / 86400; val h = (s % 86400) / 3600; val m = (s % 3600) / 60
    // Picks the largest non-zero unit and the next one down only. 90,000 s gives d = 1 and h =
    // 3,600 / 3,600 = 1, which shows as "1d1h". 3,725 s gives "1h2m". Exactly two days shows as
    // "2d0h".
    return when { d > 0 -> "${d}d${h}h"; h > 0 -> "${h}h${m}m"; m > 0 -> "${m}m"; else -> "${s}s" }
}
