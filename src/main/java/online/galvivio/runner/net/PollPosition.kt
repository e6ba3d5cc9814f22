package online.galvivio.runner.net

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import org.json.JSONObject

/**
 * Resolves the position id, average entry and quantity after a buy:
 *  - If a positive positionId, an entry and a qty are already known, one `position()` read
 *    refreshes the entry and qty.
 *  - Otherwise `position()` is polled up to 12 times with a growing delay. The entry falls back
 *    to [fillPx] when the server has none.
 *  - If no position id is confirmed, positionId is left as it was.
 */
suspend fun CoroutineScope.pollPosition(positionId: Ref.ObjectRef<Long?>, entry: Ref.ObjectRef<Double?>, qty: Ref.ObjectRef<Double?>, mint: String, chain: String, fillPx: Double?) {
    if (positionId.element != null && positionId.element!! > 0 && entry.element != null && qty.element != null) {
        val pos = runCatching { ActionTrade.position(mint, chain).optJSONObject("position") }.getOrNull()
        if (pos != null) {
            pos.optDouble("avg_entry", Double.NaN).takeIf { !it.isNaN() && it > 0 }?.let { entry.element = it }
            pos.optDouble("qty", Double.NaN).takeIf { !it.isNaN() && it > 0 }?.let { qty.element = it }
        }
        return
    }

    for (i in 0..11) {
        val pos = runCatching { ActionTrade.position(mint, chain).optJSONObject("position") }.getOrNull()
        if (pos != null) {
            // The id may arrive as a string or a number; a non-numeric value gives 0 from optLong
            // and is rejected below.
            val pidLong = pos.optString("id").toLongOrNull() ?: if (pos.has("id")) pos.optLong("id") else null
            if (pidLong != null && pidLong > 0) positionId.element = pidLong
            pos.optDouble("avg_entry", Double.NaN).takeIf { !it.isNaN() && it > 0 }?.let { entry.element = it }
            pos.optDouble("qty", Double.NaN).takeIf { !it.isNaN() && it > 0 }?.let { qty.element = it }
        }
        // A later positive avg_entry overwrites this fallback; with fillPx present entry is never
        // null, so only a missing fillPx relies on the read cutoff.
        if (entry.element == null && fillPx != null) entry.element = fillPx
        // Done once the id and qty are known and either an entry is set or five reads have passed.
        val idKnown = positionId.element != null && positionId.element!! > 0
        val retuned = idKnown && qty.element != null &&
            (entry.element != null || i >= 5)
        if (retuned) break
        // Delays grow 400, 800, ... 4800 ms, so a position that never resolves waits about 31
        // seconds in total.
        delay(400L * (i + 1))
    }
}
