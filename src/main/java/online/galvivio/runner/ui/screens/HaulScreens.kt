package online.galvivio.runner.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import online.galvivio.runner.net.ActionRuns

// ── 4. HAUL TOTALS + sparkline ───────────────────────────────────

private suspend fun fetchHaul(
    scope: CoroutineScope,
    quote: MutableState<String>,
    summary: MutableState<ActionRuns.HaulSummary?>,
    series: MutableState<List<Float>>,
    err: MutableState<String?>,
) {
    runCatching {
        // A failed list fetch still leaves this new summary beside the old series.
        summary.value = ActionRuns.haul(quote.value)
        // Pull recent log rows for the sparkline (realized USD, else SOL).
        val strategy = if (quote.value == "ETH") "robinhood" else "solana"
        val forks = ActionRuns.list(40, strategy).asReversed()
        // Rows with neither value are dropped, so fewer than 40 points may plot.
        val points = forks.mapNotNull { f ->
            val y = f.realizedUsd ?: f.realizedSol
            y?.toFloat()
        }
        series.value = points
        err.value = null
    }.onFailure {
        // Capped at 80 characters; a null message gets fixed text.
        err.value = it.message?.take(80) ?: "haul fetch failed"
    }
}
