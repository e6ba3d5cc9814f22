package online.galvivio.runner.net

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** Settled fills pushed on the socket's `fills` topic. */
object TradeWs {

    /** The fill row once a `fills` frame shows [fillId] in a terminal status; null after [timeoutMs]. */
    suspend fun awaitFill(fillId: Long, timeoutMs: Long): JSONObject? {
        val settled = CompletableDeferred<JSONObject>()
        val listener = object : RunnerSocket.Listener {
            override fun onFills(data: JSONObject) {
                val fill = data.optJSONObject("fill") ?: data
                val id = if (fill.has("fill_id")) fill.optLong("fill_id") else fill.optLong("id")
                if (id == fillId && fill.optString("status") in TradeConfirm.TERMINAL) settled.complete(fill)
            }
        }
        RunnerSocket.addListener(listener)
        return try {
            withTimeoutOrNull(timeoutMs) { settled.await() }
        } finally {
            RunnerSocket.removeListener(listener)
        }
    }
}
