/*
 * Shows the screen that takes over once a run ends, in one of four forms: sold at the target,
 * snapped, bailed by hand, or an order that never filled. The first three forms call
 * rememberSettled to load the settled fill on the IO dispatcher. They pass the result to
 * settledHeadline and settledRows, so the headline and the payout panel show a pending state and
 * switch to realized numbers once a complete fill arrives. Each of these screens works out its own
 * waiting flag with the same test settledRows uses to choose its branch, so the label and the
 * panel agree. DidntFillScreen takes no run and shows only the symbol, the reason and navigation
 * buttons.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.Run
import online.galvivio.runner.net.ActionRuns
import online.galvivio.runner.ui.components.Body
import online.galvivio.runner.ui.components.GhostButton
import online.galvivio.runner.ui.components.PrimaryButton
import online.galvivio.runner.ui.components.SummaryRow
import online.galvivio.runner.ui.components.Surface
import online.galvivio.runner.ui.components.Takeover
import online.galvivio.runner.ui.components.Value
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

/**
 * Loads the settled fill for the run's position (from [Run.positionId], or the numeric part of
 * a "P-" run id) off the main thread via [ActionRuns.awaitSettled]. Null until it arrives.
 */
@Composable
private fun rememberSettled(run: Run): ActionRuns.Settled? {
    // The state is keyed on both ids, so a different run starts again at null instead of showing
    // the previous run's fill.
    val settled = remember(run.positionId, run.id) { mutableStateOf<ActionRuns.Settled?>(null) }
    LaunchedEffect(run.positionId, run.id) {
        // An explicit positionId wins. Otherwise "P-42" parses to 42, while an id such as "abc"
        // gives null.
        val pid = run.positionId ?: run.id.removePrefix("P-").toLongOrNull()
        // With a missing, zero or negative id nothing is fetched, so the state stays null and
        // every caller stays in its settling state.
        if (pid == null || pid <= 0L) return@LaunchedEffect
        // The blocking await runs off the main thread. If the keys change while it is running, the
        // effect is cancelled and withContext throws instead of writing a stale result.
        settled.value = withContext(Dispatchers.IO) { ActionRuns.awaitSettled(pid) }
    }
    return settled.value
}

/**
 * Returns "SETTLING…" while nothing is usable. A "—" from Fmt.usdSigned counts as no USD figure,
 * so the PnL% is used next, then the settling text again.
 */
private fun settledHeadline(settled: ActionRuns.Settled?): String {
    if (settled == null || settled.incomplete) return "SETTLING…"
    // Signed USD in the hero; falls back to PnL% when USD is unavailable.
    return Fmt.usdSigned(settled.realizedUsd).takeIf { it != "—" }
        ?: settled.pnlPct?.let { Fmt.pct(it) }
        ?: "SETTLING…"
}

/**
 * Rows for the settlement payout panel. USD first, SOL alongside when available.
 * Incomplete fills show cost + "fill notional pending".
 */
private fun settledRows(run: Run, settled: ActionRuns.Settled?): List<Pair<String, String>> {
    // SOL amounts are labelled with the run's quote currency, defaulting to SOL.
    val q = run.quoteCcy.ifBlank { "SOL" }
    // There are three row layouts: a complete fill with a realized amount, an incomplete fill, and
    // no usable fill.
    return when {
        // A complete fill with both realized amounts null does not match here and falls to the
        // last branch, which the screens' waiting flag treats as still waiting.
        settled != null && !settled.incomplete && (settled.realizedUsd != null || settled.realizedSol != null) -> {
            // Each row joins the USD and SOL figures with " · ". With only SOL present you get
            // "<sol> SOL", and with neither present the empty string becomes "—" below.
            val cost = listOfNotNull(settled.costUsd?.let { Fmt.usd(it) }, settled.costSol?.let { "${Fmt.sol(it)} $q" })
                .joinToString(" · ")
            val proceeds = listOfNotNull(settled.proceedsUsd?.let { Fmt.usd(it) },
                settled.proceedsSol?.let { "${Fmt.sol(it)} $q" }).joinToString(" · ")
            val fees = listOfNotNull(settled.feesUsd?.let { Fmt.usd(it) },
                settled.feesSol?.let { "${Fmt.sol(it)} $q" }).joinToString(" · ")
            val realized = listOfNotNull(settled.realizedUsd?.let { Fmt.usdSigned(it) },
                settled.realizedSol?.let { "${Fmt.solSigned(it)} $q" }).joinToString(" · ")
            listOf(
                "COST" to cost.ifBlank { "—" },
                "PROCEEDS" to proceeds.ifBlank { "—" },
                "FEES" to fees.ifBlank { "—" },
                "REALIZED" to realized.ifBlank { "—" },
            )
        }
        // The partial data shows a single value per row, USD taken before SOL.
        settled != null && settled.incomplete -> {
            val cost = settled.costUsd?.let { Fmt.usd(it) }
                ?: settled.costSol?.let { "${Fmt.sol(it)} $q" } ?: "—"
            val proceeds = settled.proceedsUsd?.let { Fmt.usd(it) }
                ?: settled.proceedsSol?.let { "${Fmt.sol(it)} $q" } ?: "SETTLING…"
            // The mark comes from the run's own valuation, not the fill: valueUsd when present,
            // otherwise worthSol in the quote currency.
            val mark = run.valueUsd?.let { Fmt.usd(it) } ?: "${Fmt.sol(run.worthSol)} $q"
            listOf(
                "COST" to cost,
                "PROCEEDS" to proceeds,
                "MARK AT EXIT" to mark,
                "STATUS" to "FILL NOTIONAL PENDING",
            )
        }
        else -> {
            // There is no usable fill yet, so the run's own stake and mark are shown.
            val stake = run.costUsd?.let { Fmt.usd(it) } ?: "${Fmt.sol(run.stakeSol)} $q"
            val mark = run.valueUsd?.let { Fmt.usd(it) } ?: "${Fmt.sol(run.worthSol)} $q"
            listOf(
                "SENT" to stake,
                "MARK AT EXIT" to mark,
                "STATUS" to "WAITING ON LEDGER",
            )
        }
    }
}

@Composable
fun CheesedScreen(run: Run, streak: Int, onNext: () -> Unit, onShare: () -> Unit) {
    val settled = rememberSettled(run)
    // This is true exactly when settledRows takes its incomplete or last branch, so the label and
    // sublabel match the panel.
    val waiting = settled == null || settled.incomplete ||
        (settled.realizedUsd == null && settled.realizedSol == null)

    Takeover(
        c = RT.gain,
        label = if (waiting) "SOLD · SETTLING FILL" else "SOLD AT YOUR CHEESE",
        headline = settledHeadline(settled),
        sublabel = if (waiting) "Waiting on ledger notionals."
        else "Realized fill · target +${run.cheesePctEff}%.",
        screamHeadline = true,
        headSize = 54,
        burstColor = RT.gain,
    ) {
        Value("CHEESED IT", size = 25, color = RT.ink)
        Spacer(Modifier.height(20.dp))
        OutcomePanel(rows = settledRows(run, settled))
        Spacer(Modifier.height(16.dp))
        // Only this outcome shows the streak banner.
        StreakBanner(streak = streak)
        Spacer(Modifier.height(20.dp))
        PrimaryButton(
            text = "NEXT RUNNER",
            containerColor = RT.gain,
            contentColor = RT.gain,
            onClick = { onNext() },
        )
        Spacer(Modifier.height(8.dp))
        GhostButton(text = "MAKE A SHARE CARD", onClick = { onShare() })
    }
}

@Composable
fun SnappedScreen(run: Run, peakPct: Double?, onBack: () -> Unit) {
    val settled = rememberSettled(run)
    val waiting = settled == null || settled.incomplete ||
        (settled.realizedUsd == null && settled.realizedSol == null)

    Takeover(
        c = RT.blood,
        label = if (waiting) "TRAP SPRUNG · SETTLING" else "TRAP SPRUNG",
        headline = settledHeadline(settled),
        screamHeadline = false,
        headSize = 33,
        burstColor = RT.blood,
    ) {
        Value("SNAPPED", size = 22, color = RT.ink)
        Spacer(Modifier.height(20.dp))
        // The peak note appears only when the run went positive but stopped short of the target. A
        // peak of 8 against a cheese of 15 shows it. A peak of 20, or one of 0, does not.
        if (peakPct != null && peakPct > 0 && peakPct < run.cheesePctEff) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(Radius.md)
                    .background(RT.amber.copy(alpha = 0.10f), Radius.md)
                    .border(BorderStroke(1.dp, RT.amber.copy(alpha = 0.34f)), Radius.md)
                    .padding(12.dp),
            ) {
                Value("PEAKED AT ${Fmt.pct(peakPct)}", size = 14, color = RT.amber)
                Spacer(Modifier.height(4.dp))
                Body("Your cheese was +${run.cheesePctEff}%.", size = 11)
            }
            Spacer(Modifier.height(16.dp))
        }
        OutcomePanel(rows = settledRows(run, settled))
        Spacer(Modifier.height(20.dp))
        GhostButton(text = "BACK TO THE PIT", onClick = { onBack() })
    }
}

@Composable
fun BailedScreen(run: Run, onNext: () -> Unit) {
    val settled = rememberSettled(run)
    // PnL% is read only from a complete fill. An incomplete one gives null, the same as no fill.
    val pnlPct = settled?.takeIf { !it.incomplete }?.pnlPct
    val waiting = settled == null || settled.incomplete ||
        (settled.realizedUsd == null && settled.realizedSol == null)
    // Values between -0.05 and 0.05 count as flat. For example, 0.03 gives amber, 0.2 gives gain
    // and -1.0 gives blood. The flat band and a missing PnL both fall back to amber.
    val pnlColor = when {
        pnlPct == null -> RT.amber
        pnlPct > 0.05 -> RT.gain
        pnlPct < -0.05 -> RT.blood
        else -> RT.amber
    }

    Takeover(
        c = RT.amber,
        label = if (waiting) "BAILED · SETTLING FILL" else "YOU PULLED THE CORD",
        headline = settledHeadline(settled),
        screamHeadline = false,
        headSize = 33,
        burstColor = pnlColor,
    ) {
        Value("BAILED", size = 22, color = RT.ink)
        Spacer(Modifier.height(20.dp))
        OutcomePanel(rows = settledRows(run, settled))
        Spacer(Modifier.height(20.dp))
        PrimaryButton(
            text = "NEXT RUNNER",
            containerColor = RT.amber,
            contentColor = Color(0xFFFFAE63),
            onClick = { onNext() },
        )
        Spacer(Modifier.height(12.dp))
        // This is static text. The screen itself does nothing to the streak.
        Text(
            text = "STREAK HELD · BAILING DOES NOT BREAK IT",
            color = RT.ashDim,
            style = monoPx(8, letterSpacing = 0.12f),
        )
    }
}

/**
 * The primary button always runs onPrimary under primaryLabel. A separate back action is offered
 * only when a caller supplies one.
 */
@Composable
fun DidntFillScreen(symbol: String, reason: String, primaryLabel: String = "BACK TO THE PIT", onPrimary: () -> Unit, onBack: (() -> Unit)? = null) {
    Takeover(
        c = RT.ash,
        label = "ORDER NEVER LANDED",
        headline = "DIDN'T\nFILL",
        sublabel = "\$$symbol · $reason",
        screamHeadline = false,
        headSize = 40,
        burstColor = RT.ink,
    ) {
        Spacer(Modifier.height(8.dp))
        Box(
            Modifier.fillMaxWidth().clip(Radius.md)
                .background(RT.gain.copy(alpha = 0.10f), Radius.md)
                .border(BorderStroke(1.dp, RT.gain.copy(alpha = 0.45f)), Radius.md)
                .padding(14.dp),
        ) {
            Text(
                text = "NO FEE CHARGED",
                color = RT.gain,
                style = displayPx(14),
            )
        }
        Spacer(Modifier.height(20.dp))
        PrimaryButton(text = primaryLabel, onClick = { onPrimary() })
        // The ghost back button is skipped when the primary button already reads "BACK TO THE
        // PIT", so two identical buttons never appear. Passing no onBack also hides it.
        if (onBack != null && primaryLabel != "BACK TO THE PIT") {
            Spacer(Modifier.height(10.dp))
            GhostButton(text = "BACK TO THE PIT", onClick = onBack)
        }
    }
}

/** Full-width card listing label/value rows vertically. */
@Composable
private fun OutcomePanel(rows: List<Pair<String, String>>) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = Radius.lg) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
            // The rows render in list order, which is why settledRows puts cost first and status
            // last.
            rows.forEach { (label, v) -> SummaryRow(label, v) }
        }
    }
}

/** Streak badge on a magenta -> amber gradient. */
@Composable
private fun StreakBanner(streak: Int) {
    // Only the streak number varies. The gradient and the padding are fixed.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.md)
            .background(
                Brush.linearGradient(listOf(RT.magenta, RT.amber)),
                Radius.md,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(
            text = "STREAK $streak",
            color = Color(0xFF0B0508),
            style = monoPx(9, letterSpacing = 0.10f),
        )
    }
}
