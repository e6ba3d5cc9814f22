package online.galvivio.runner.net

import androidx.compose.runtime.mutableStateMapOf
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Live pit values from the shared socket: the SOL/USD rate (`fx`) and, per mint, the USD close,
 * USD market cap and holders from `pit.cards` and `mark:<mint>` frames. [rev] counts updates per
 * mint; it is snapshot state, so a composable that reads it repaints on each update.
 */
object PitFeed : RunnerSocket.Listener {
    private val _fxSol = MutableStateFlow<Double?>(null)
    val fxSol: StateFlow<Double?> = _fxSol.asStateFlow()

    val rev = mutableStateMapOf<String, Int>()
    val close = ConcurrentHashMap<String, Double>()
    val mcap = ConcurrentHashMap<String, Double>()
    val holders = ConcurrentHashMap<String, Long>()

    init {
        RunnerSocket.addListener(this)
    }

    override fun onFx(data: JSONObject) {
        pos(data, "sol_usd")?.let { _fxSol.value = it }
    }

    override fun onCards(data: JSONObject) {
        val arr = data.optJSONArray("cards") ?: return
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { update(it.optString("mint"), it) }
    }

    override fun onMark(mint: String, data: JSONObject) = update(mint, data)

    private fun update(mint: String, o: JSONObject) {
        if (mint.isBlank()) return
        (pos(o, "close") ?: pos(o, "price_usd"))?.let { close[mint] = it }
        (pos(o, "mcap_usd") ?: pos(o, "mcap"))?.let { mcap[mint] = it }
        pos(o, "holders")?.let { holders[mint] = it.toLong() }
        rev[mint] = (rev[mint] ?: 0) + 1
    }

    private fun pos(o: JSONObject, key: String): Double? =
        o.optDouble(key, Double.NaN).takeIf { !it.isNaN() && !it.isInfinite() && it > 0 }
}
