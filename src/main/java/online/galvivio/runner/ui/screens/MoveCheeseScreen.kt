/*
 * Composable screen for raising a run's target to a higher cheese tier. It offers only the tiers
 * above the run's current effective percentage and keeps the chosen tier in local state. It
 * derives three figures from the run and that choice: current worth, the payout the new tier would
 * bring, and the gain above stake given up. Picking a chip updates the state, so the summary, the
 * form record and the button label recompose to match. Confirming passes the chosen tier to
 * onConfirm; both the top bar and the keep button call onBack.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import online.galvivio.runner.data.Cheese
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.Form
import online.galvivio.runner.data.Run
import online.galvivio.runner.ui.components.ChipRow
import online.galvivio.runner.ui.components.GhostButton
import online.galvivio.runner.ui.components.Label
import online.galvivio.runner.ui.components.PrimaryButton
import online.galvivio.runner.ui.components.ScreenTopBar
import online.galvivio.runner.ui.components.Surface
import online.galvivio.runner.ui.components.SummaryRow
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

@Composable
fun MoveCheeseScreen(run: Run, form: Form, onConfirm: (Cheese) -> Unit, onBack: () -> Unit) {
    // Only cheeses above the run's current effective target can be picked.
    val options = listOf(Cheese.WHEEL, Cheese.FEAST, Cheese.BANQUET).filter { it.pct > run.cheesePctEff }
    // Defaults to the first offered tier. When none are offered it falls back to WHEEL only so the
    // labels have a value; the confirm button is disabled in that case. remember has no keys, so a
    // later change to run does not reset the selection.
    var target by remember { mutableStateOf(options.firstOrNull() ?: Cheese.WHEEL) }
    val worth = run.worthSol
    // Payout is a share of the stake, not of the current worth: a 2.0 SOL stake with a 50% target
    // gives 1.0 SOL.
    val upside = (run.stakeSol * target.pct / 100.0)
    // Only profit above the stake counts as given up. Worth 2.6 against stake 2.0 gives 0.6, and a
    // run below its stake gives 0 rather than a negative amount.
    val lost = (worth - run.stakeSol).coerceAtLeast(0.0)
    // A tier missing from the form's map counts as zero hits.
    val cleared = form.hitsByCheese[target] ?: 0

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Space.screen),
    ) {
        ScreenTopBar("MOVE THE CHEESE", onBack)
        Text("🧀", style = displayPx(30))
        Spacer(Modifier.height(6.dp))
        Text("RAISE THE TARGET", color = RT.ink, style = displayPx(22, FontWeight.Bold))
        Text("$${run.symbol} · currently ${run.cheeseLabelEff} +${run.cheesePctEff}%", color = RT.ash, style = monoPx(9, letterSpacing = 0.04f))
        Spacer(Modifier.height(14.dp))

        Box(
            Modifier.fillMaxWidth().clip(Radius.lg).background(RT.gain.copy(alpha = 0.10f), Radius.lg).border(1.dp, RT.gain.copy(alpha = 0.45f), Radius.lg).padding(16.dp)
        ) {
            Column {
                Label("RIGHT NOW", size = 8, letterSpacing = 0.16f)
                Spacer(Modifier.height(4.dp))
                // A break-even run (0.0) is coloured as a gain, not a loss.
                Text(Fmt.pct(run.pnlPct), color = if (run.pnlPct >= 0.0) RT.gain else RT.blood, style = displayPx(34, FontWeight.Bold))
                Text("WORTH ${Fmt.sol(worth)} SOL IF YOU BAIL NOW", color = RT.ashDim, style = monoPx(8, letterSpacing = 0.06f))
            }
        }
        Spacer(Modifier.height(14.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("NEW CHEESE", size = 8, letterSpacing = 0.18f)
            Spacer(Modifier.width(6.dp))
            // Shows the form record for the selected tier only, so it changes whenever the
            // selected chip changes.
            Text("· FORM SAYS $cleared/${form.total} CLEARED ${target.label}", color = RT.gain, style = monoPx(8, letterSpacing = 0.1f))
        }
        Spacer(Modifier.height(8.dp))
        // With no higher tier, the chip row is replaced by this message, so nothing can change
        // target.
        if (options.isEmpty()) {
            Text("Already at the top of the ladder.", color = RT.ash, style = monoPx(10))
        } else {
            ChipRow(
                options = options, selected = target, onSelect = { target = it },
                label = { "+${it.pct}%" }, detail = { it.label },
                sublabel = { Fmt.record(form.hitsByCheese[it] ?: 0, form.total) },
                accent = RT.gain,
            )
        }
        Spacer(Modifier.height(12.dp))
        Surface(Modifier.fillMaxWidth(), Radius.lg) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
                SummaryRow("OLD CHEESE", "+${run.cheesePctEff}% ${run.cheeseLabelEff}")
                SummaryRow("NEW CHEESE", "+${target.pct}% ${target.label}", valueColor = RT.gain)
                // Uses the selected tier's payout, so it tracks the chip selection.
                SummaryRow("PAYS IF IT LANDS", "+${Fmt.sol(upside)} SOL", valueColor = RT.gain)
            }
        }
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth().clip(Radius.md).background(RT.amber.copy(alpha = 0.12f), Radius.md).border(1.dp, RT.amber.copy(alpha = 0.55f), Radius.md).padding(14.dp)) {
            Column {
                Text("GREED TAX", color = RT.amber, style = displayPx(12, FontWeight.Bold))
                Spacer(Modifier.height(4.dp))
                // Repeats the clamped amount, so it reads 0 SOL when the run is not above its
                // stake.
                Text("You give up ${Fmt.sol(lost)} SOL that is already on the table.", color = RT.ink, style = monoPx(10))
            }
        }
        Spacer(Modifier.height(16.dp))
        // Enabled only when options exist. Because target then always comes from options, the
        // WHEEL fallback can never be confirmed.
        PrimaryButton("MOVE IT — +${target.pct}%", color = RT.gain, colorHi = RT.gain, enabled = options.isNotEmpty()) { onConfirm(target) }
        Spacer(Modifier.height(8.dp))
        // Leaves without a change, the same as the top bar's back action.
        GhostButton("KEEP CURRENT CHEESE", onClick = onBack)
        Spacer(Modifier.height(28.dp))
    }
}
