package online.galvivio.runner.net

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Listens to live `fills` events. When a sell lands it tells [PositionsSync]
 * and flags a nudge so the next reconcile runs right away.
 */
object FillsFeed : RunnerSocket.Listener {
    private const val TAG = "FillsFeed"
    private val nudged = AtomicBoolean(false)

    /** Consume a pending "reconcile now" nudge from a fill event. */
    fun consumeNudge(): Boolean = nudged.getAndSet(false)

    override fun onFills(data: JSONObject) {
        // Accept a bare fill or one wrapped under "fill".
        val fill = data.optJSONObject("fill") ?: data
        // Side and status are lowercased, so "SELL" or "Landed" still match.
        val side = fill.optString("side").lowercase()
        val status = fill.optString("status").lowercase()
        val mint = fill.optString("mint").trim()
        if (mint.isEmpty()) return
        // Only a landed sell is acted on here.
        if (side == "sell" && status == "landed") {
            PositionsSync.noteSellLanded(mint)
            // getAndSet in consumeNudge clears this, so several landed sells before a reconcile
            // give one nudge.
            nudged.set(true)
            Log.i(TAG, "landed sell pushed for ${mint.take(8)}… — waking reconcile")
        }
    }
}
