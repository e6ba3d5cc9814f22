/*
 * Fetches native closes per mint from the runner tips endpoint and turns the outcome into a Marks
 * result. closes cleans up the mints and calls fetchBatchNative. If that returns an empty map, it
 * makes a second request through fetchBatchHadRows to tell a batch whose rows all lacked a close
 * apart from an empty batch. A failed first request becomes an empty Ok, not an error.
 */
package online.galvivio.runner.net

import android.util.Log

/**
 * Tip watch batch: native SOL / native ETH closes per mint, read from the tips JSON fields only.
 *
 * There are no fallback prices. Entities with `price_state=unknown` or without a published
 * native close are omitted.
 */
object TipWatch {
    private const val TAG = "TipWatch"

    sealed class Marks {
        data class Ok(val nativePerToken: Map<String, Double>) : Marks()
        /** The batch had rows, but none carried a usable native close. */
        data object FxUnavailable : Marks()
    }

    fun closes(mints: Collection<String>): Marks {
        // Trims each mint, drops blanks and duplicates, then keeps the first 24; for example ["
        // a", "a", ""] becomes ["a"].
        val list = mints.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(24)
        if (list.isEmpty()) return Marks.Ok(emptyMap())
        // Any exception, including the ApiException thrown when ok is false, becomes null here.
        val native = runCatching { fetchBatchNative(list) }.getOrNull()
        return if (native != null) {
            if (native.isEmpty() && list.isNotEmpty()) {
                // Sends the same URL a second time; if this request fails, it counts as having no
                // rows.
                val maybeRows = runCatching { fetchBatchHadRows(list) }.getOrDefault(false)
                if (maybeRows) Marks.FxUnavailable else Marks.Ok(emptyMap())
            } else {
                Marks.Ok(native)
            }
        } else {
            Log.w(TAG, "tips batch failed — no client FX fallback")
            Marks.Ok(emptyMap())
        }
    }

    private fun fetchBatchHadRows(mints: List<String>): Boolean {
        val q = mints.joinToString(",") { java.net.URLEncoder.encode(it, "UTF-8") }
        val root = ButterApi.getJson("/api/v1/runner/tips?mints=$q")
        val obj = root.optJSONObject("tips") ?: return false
        // True when the tips object has at least one key, whatever the rows contain.
        return obj.keys().asSequence().any()
    }

    @Throws(ApiException::class)
    private fun fetchBatchNative(mints: List<String>): Map<String, Double> {
        val q = mints.joinToString(",") { java.net.URLEncoder.encode(it, "UTF-8") }
        val root = ButterApi.getJson("/api/v1/runner/tips?mints=$q")
        if (!root.optBoolean("ok", false)) throw ApiException(502, "tips not ok")
        val tips = root.optJSONObject("tips") ?: return emptyMap()
        val nativeOut = mutableMapOf<String, Double>()
        val it = tips.keys()
        while (it.hasNext()) {
            val key = it.next()
            val obj = tips.optJSONObject(key) ?: continue
            val state = obj.optString("price_state")
            if (state.equals("unknown", ignoreCase = true)) continue
            // Keys starting with 0x read close_eth and all others read close_sol; a missing or
            // null field gives NaN.
            val isEth = key.startsWith("0x", ignoreCase = true)
            val v = if (isEth && obj.has("close_eth") && !obj.isNull("close_eth")) {
                obj.optDouble("close_eth", Double.NaN)
            } else if (!isEth && obj.has("close_sol") && !obj.isNull("close_sol")) {
                obj.optDouble("close_sol", Double.NaN)
            } else {
                Double.NaN
            }
            // Only values that are not NaN and above zero are kept, so a close of 0 or below is
            // dropped like a missing one.
            if (!v.isNaN() && v > 0.0) nativeOut[key] = v
        }
        return nativeOut
    }
}
