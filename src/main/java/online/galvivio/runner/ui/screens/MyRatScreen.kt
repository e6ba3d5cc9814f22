/*
 * Draws a scrolling player profile from a Rat value and a count of completed runs read from local
 * storage. MyRatScreen works out the rat's tier position once. It then stacks a header with a
 * settings tap target, a link-status banner, a glowing wheel mark, identity and stash lines, a
 * streak pill, a tier ladder and a badge grid. The ladder, the tier number and the next-tier hint
 * all depend on the order of Tier.entries, reached through tierIndex. BadgeFlow lays out a fixed
 * badge list two per row and dims any badge whose label starts with a lock.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import online.galvivio.runner.data.LocalRuns
import online.galvivio.runner.data.Mock
import online.galvivio.runner.data.Rat
import online.galvivio.runner.data.Tier
import online.galvivio.runner.ui.components.FitText
import online.galvivio.runner.ui.components.Label
import online.galvivio.runner.ui.components.WheelMark
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

// ─── My Rat ───────────────────────────────────────────────────────────────────
// The player profile: their rat, handle, stash, run streak, the tier ladder and
// badges. Progress toward the next tier uses the local completed-run count.
@Composable
fun MyRatScreen(
    rat: Rat = Mock.rat,
    houseCut: String = "1%",
    /** Whether the account is linked; switches the sync status line. */
    isLinked: Boolean = false,
    /** Opens the settings screen. */
    onSettingsClick: () -> Unit = {},
) {
    // remember has no keys, so the size of the closed log is read once when the screen enters
    // composition and is kept across recompositions; a run closed while the screen stays shown is
    // not counted until it leaves and comes back.
    val runs = remember { LocalRuns.closedLog().size }
    // Zero-based position of the rat's tier in Tier.entries, shared by the tier number, the
    // reached test on the ladder and the next-tier lookup.
    val tIdx = tierIndex(rat.tier)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Space.screen)
            .padding(top = 10.dp, bottom = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Header row: tab label on the left, the settings entry on the right.
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "YOUR RAT",
                style = monoPx(10, letterEm = 0.16f),
                color = RT.ashDim,
                modifier = Modifier.weight(1f),
            )
            // heightIn then wrapContentHeight keeps the tap area at least Space.hit tall while the
            // text stays vertically centred inside it.
            Text(
                "⚙ SETTINGS",
                style = monoPx(10, letterEm = 0.14f),
                color = RT.cyan,
                modifier = Modifier
                    .heightIn(min = Space.hit)
                    .wrapContentHeight()
                    .clickable(onClick = onSettingsClick),
            )
        }

        // Sync status line.
        val statusText =
            if (isLinked) "LANVIRA LINKED · CLOUD SYNC ON" else "LOCAL PROFILE · LANVIRA NEXT FOR CLOUD SYNC"

        // The link state picks a single colour: gain when linked, amber otherwise. The same colour
        // is reused at 0.12 alpha for the fill and 0.35 alpha for the border, so text, tint and
        // outline always match.
        Text(
            statusText,
            style = monoPx(8, FontWeight.Medium, letterEm = 0.10f),
            color = if (isLinked) RT.gain else RT.amber,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .clip(Radius.xs)
                .background((if (isLinked) RT.gain else RT.amber).copy(alpha = 0.12f))
                .border(1.dp, (if (isLinked) RT.gain else RT.amber).copy(alpha = 0.35f), Radius.xs)
                .padding(horizontal = 10.dp, vertical = 7.dp),
        )
        Spacer(Modifier.height(10.dp))

        // Big rat mark over a magenta glow.
        Box(
            modifier = Modifier.fillMaxWidth().height(100.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Box draws its children in order, so this glow sits under the wheel mark. The
            // gradient is centred and its radius is 0.85 of the smaller side; in a 100dp-tall,
            // wider box that is 85dp, fading from magenta at 0.28 alpha to transparent.
            Canvas(Modifier.fillMaxSize()) {
                drawRect(
                    Brush.radialGradient(
                        colors = listOf(RT.magenta.copy(alpha = 0.28f), Color.Transparent),
                        center = Offset(size.width / 2f, size.height / 2f),
                        radius = size.minDimension * 0.85f,
                    ),
                )
            }
            WheelMark(76, rat.tier)
        }

        Text(rat.handle, style = displayPx(20, FontWeight.Bold), color = RT.ink)
        Spacer(Modifier.height(4.dp))
        // tIdx + 1 turns the zero-based index into a one-based tier number, so the second entry of
        // Tier.entries shows as TIER 2.
        Text(
            "RAT #${rat.number} · TIER ${tIdx + 1} · ${rat.tier.label}",
            style = monoPx(9, letterEm = 0.14f),
            color = RT.ashDim,
        )

        Spacer(Modifier.height(6.dp))
        // The first matching branch wins. Both balances above zero show both. Otherwise ETH alone
        // gets the RH suffix, and SOL alone shows only SOL. SOL uses four decimals and ETH five,
        // so stashSol 1.5 with no ETH reads STASH 1.5000 SOL. Zero or negative balances fall
        // through to the needs-wallet text. String.format follows the device's default locale, so
        // the decimal separator can differ.
        Text(
            text = if (rat.stashSol > 0 && rat.stashEth > 0)
                "STASH ${"%.4f".format(rat.stashSol)} SOL · ${"%.5f".format(rat.stashEth)} ETH"
            else if (rat.stashEth > 0) "STASH ${"%.5f".format(rat.stashEth)} ETH · RH"
            else if (rat.stashSol > 0) "STASH ${"%.4f".format(rat.stashSol)} SOL"
            else "STASH — · NEEDS WALLET",
            style = monoPx(9, letterEm = 0.08f),
            color = RT.ashDim,
        )
        Spacer(Modifier.height(12.dp))

        // Streak pill.
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier.clip(Radius.pill)
                .background(Brush.linearGradient(listOf(RT.magenta, RT.amber)), Radius.pill)
                .padding(horizontal = 14.dp, vertical = 7.dp),
        ) {
            // A fixed near-black text colour keeps the label readable on the magenta-to-amber
            // gradient behind it.
            Text(
                "🔥 STREAK ${rat.streak} · HOUSE CUT $houseCut",
                style = displayPx(13, FontWeight.Bold),
                color = Color(0xFF0B0508),
            )
        }

        // Tier ladder. The ladder is cumulative: tiers reached (index ≤ current)
        // render full; tiers ahead are dimmed.
        Spacer(Modifier.height(16.dp))
        Label("THE LADDER", Modifier.fillMaxWidth(), 8, letterEm = 0.16f)
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Each tier gets an equal-width column through weight(1f). reached compares positions,
            // so every entry at or before the current one is drawn at full alpha and later ones at
            // 0.35.
            Tier.entries.forEachIndexed { i, t ->
                val isCurrent = t == rat.tier
                val reached = i <= tIdx
                Column(
                    modifier = Modifier.weight(1f).alpha(if (reached) 1f else 0.35f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The box is fixed at 34dp, the current mark's size, so the 26dp marks sit
                    // centred in the same height and the columns stay level.
                    Box(
                        modifier = Modifier.height(34.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        WheelMark(if (isCurrent) 34 else 26, t)
                    }
                    Spacer(Modifier.height(4.dp))
                    // Only the text before the first space of the tier label is shown, so a
                    // two-word label shows its first word on a single line.
                    Text(
                        t.label.split(' ').first(),
                        style = monoPx(9, letterEm = 0.05f),
                        color = if (isCurrent) RT.butter else RT.ashDim,
                        maxLines = 1,
                        textAlign = TextAlign.Center,
                    )
                    // The tier's runs value is shown as a threshold, e.g. 10 becomes 10+.
                    Text("${t.runs}+", style = monoPx(9), color = RT.ashDim)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // getOrNull returns null past the last entry, which selects the top-of-ladder text instead
        // of throwing.
        val nextTier = Tier.entries.getOrNull(tIdx + 1)
        Text(
            if (nextTier != null) {
                // The remaining count is floored at 1 because the tier comes from rat while runs
                // comes from the local log, and the two can disagree. With a next threshold of 10
                // and 7 runs it shows 3; with 12 runs it shows 1 rather than 0 or a negative
                // number.
                val need = (nextTier.runs - runs).coerceAtLeast(1)
                "$need MORE RUNS TO ${nextTier.label}"
            } else "TOP OF THE LADDER",
            style = monoPx(8, letterEm = 0.06f),
            color = RT.ashDim,
        )

        // Badges.
        Spacer(Modifier.height(16.dp))
        Label("BADGES", Modifier.fillMaxWidth(), 8, letterEm = 0.16f)
        Spacer(Modifier.height(8.dp))
        // A fixed badge list, each with its accent colour; the one whose label starts with the
        // lock emoji is drawn as locked by BadgeFlow.
        BadgeFlow(
            listOf(
                "⚡ FIRST CHEESE" to RT.gain,
                "🔥 5 IN A ROW" to RT.magenta,
                "🧀 FULL WHEEL" to RT.butter,
                "🌙 3AM RUNNER" to RT.cyan,
                "🎓 CAUGHT A GRADUATION" to RT.gold,
                "🔒 100 RUNS" to RT.ashDim,
            ),
        )
    }
}

// Compact badge layout: two badges per row.
@Composable
private fun BadgeFlow(badges: List<Pair<String, Color>>) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // chunked(2) splits the list into pairs, with a final single item when the count is odd;
        // the six badges here give three rows.
        for (chunk in badges.chunked(2)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // When a chunk holds only one badge, a weighted Spacer is added after it so the
                // badge takes half the row, not the full width.
                for ((label, color) in chunk) {
                    // A locked badge ("🔒 ...") is rendered as a dimmed ghost.
                    val locked = label.startsWith("🔒")
                    // Locked badges get a transparent fill, a 0.35-alpha border and 0.4 alpha.
                    // Unlocked ones get a 0.10-alpha fill of their colour, a 0.7-alpha border and
                    // full alpha.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(Radius.xs)
                            .background(
                                if (locked) Color.Transparent else color.copy(alpha = 0.10f),
                                Radius.xs,
                            )
                            .border(1.dp, color.copy(alpha = if (locked) 0.35f else 0.7f), Radius.xs)
                            .alpha(if (locked) 0.4f else 1f)
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        FitText(
                            label,
                            style = monoPx(8, letterEm = 0.06f),
                            color = color,
                            minSp = 6f,
                        )
                    }
                }
                // Keep a lone badge at half width.
                if (chunk.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * For an enum entry, indexOf over entries returns its declaration position, matching the order
 * used by the ladder.
 */
private fun tierIndex(t: Tier) = Tier.entries.indexOf(t)
