/*
 * Shows realized haul totals for a chosen quote (SOL or ETH) and a sparkline of recent realized
 * values, above a board supplied by the caller. HaulHubScreen keeps the quote, summary, series and
 * error in remembered state. A LaunchedEffect keyed on the quote runs fetchHaul on the IO
 * dispatcher, fetchHaul writes those states, and the layout reads them back. Tapping a chip
 * changes the quote, which cancels the running fetch and starts a new one.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.net.ActionRuns
import online.galvivio.runner.ui.components.ChipRow
import online.galvivio.runner.ui.components.ScreenTopBar
import online.galvivio.runner.ui.components.StatTile
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.monoPx

/** The haul hub: realized totals and sparkline in the picked quote, over the [topRats] board. */
@Composable
fun HaulHubScreen(topRats: @Composable () -> Unit) {
    val scope = rememberCoroutineScope()
    val quote = remember { mutableStateOf("SOL") }
    val summary = remember { mutableStateOf<ActionRuns.HaulSummary?>(null) }
    val series = remember { mutableStateOf<List<Float>>(emptyList()) }
    val err = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(quote.value) { withContext(Dispatchers.IO) { fetchHaul(scope, quote, summary, series, err) } }

    Column(Modifier.fillMaxSize().padding(horizontal = Space.screen)) {
        ScreenTopBar("THE HAUL")
        ChipRow(listOf("SOL", "ETH"), quote.value, RT.butter, label = { it }) { quote.value = it }
        Spacer(Modifier.height(10.dp))
        val s = summary.value
        // Prefers the USD total and falls back to the raw total formatted as SOL; a dash shows
        // while loading or when neither total is present.
        val total = if (s == null) "—" else s.totalRealizedUsd?.let { Fmt.usd(it) } ?: s.totalRealized?.let { Fmt.sol(it) } ?: "—"
        Row(Modifier.fillMaxWidth()) {
            // The colour follows the sign of totalRealized only, so a null total counts as zero
            // and is drawn in the gain colour.
            StatTile("REALIZED", total, Modifier.weight(1f), if ((s?.totalRealized ?: 0.0) < 0) RT.blood else RT.gain)
            Spacer(Modifier.width(8.dp))
            StatTile("RUNS SENT", s?.runsSent?.toString() ?: "—", Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            StatTile("HIT RATE", s?.hitRate?.let { Fmt.pct(it) } ?: "—", Modifier.weight(1f))
        }
        if (s != null) Text("${s.cheesed} CHEESED · ${s.snapped} SNAPPED · ${s.bailed} BAILED",
            color = RT.ash, style = monoPx(9), modifier = Modifier.padding(top = 8.dp))
        val pts = series.value
        if (pts.size >= 2) Canvas(Modifier.fillMaxWidth().height(48.dp).padding(vertical = 6.dp)) {
            // A flat series would give a zero span, so span falls back to 1 and every point sits
            // on the bottom edge. For example, with [2, 4, 3], lo is 2 and span is 2, so 4 maps to
            // y = 0 (the top) and 2 maps to the full height.
            val lo = pts.min(); val span = (pts.max() - lo).takeIf { it > 0f } ?: 1f
            // The size >= 2 guard keeps this divisor non-zero.
            val dx = size.width / (pts.size - 1)
            for (i in 1 until pts.size) drawLine(
                RT.butter,
                Offset((i - 1) * dx, size.height * (1 - (pts[i - 1] - lo) / span)),
                Offset(i * dx, size.height * (1 - (pts[i] - lo) / span)),
                strokeWidth = 2f,
            )
        }
        err.value?.let { Text(it, color = RT.blood, style = monoPx(9)) }
        Spacer(Modifier.height(8.dp))
        Box(Modifier.weight(1f)) { topRats() }
    }
}

// ── 4. HAUL TOTALS + sparkline ───────────────────────────────────

private suspend fun fetchHaul(
    scope: CoroutineScope,
    quote: MutableState<String>,
    summary: MutableState<ActionRuns.HaulSummary?>,
    series: MutableState<List<Float>>,
    err: MutableState<String?>,
) {
    runCatching {
        val haul = ActionRuns.haul(quote.value)
        // Stops here if the quote changed during the request, so a stale result cannot overwrite
        // the state of the newer fetch.
        currentCoroutineContext().ensureActive()
        summary.value = haul
        // Pull recent log rows for the sparkline (realized USD, else SOL).
        val strategy = if (quote.value == "ETH") "robinhood" else "solana"
        // Takes a reversed view of up to 40 rows, so the line is drawn in the opposite order to
        // the one list returns.
        val forks = ActionRuns.list(40, strategy).asReversed()
        // Rows with neither a USD nor a SOL value are dropped, so the series can hold fewer points
        // than rows fetched.
        val points = forks.mapNotNull { f ->
            val y = f.realizedUsd ?: f.realizedSol
            y?.toFloat()
        }
        currentCoroutineContext().ensureActive()
        series.value = points
        // The error is cleared only after both requests succeed; a failure keeps whatever summary
        // and series were set earlier.
        err.value = null
    }.onFailure {
        // runCatching would otherwise swallow cancellation, show it as an error and leave the
        // cancelled coroutine running.
        if (it is CancellationException) throw it
        // The message is cut to 80 characters for the small error line, with fixed text when the
        // exception has no message.
        err.value = it.message?.take(80) ?: "haul fetch failed"
    }
}
