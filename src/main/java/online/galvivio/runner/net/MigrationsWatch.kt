package online.galvivio.runner.net

import java.time.Instant
import online.galvivio.runner.data.LocalRuns
import online.galvivio.runner.data.Run
import org.json.JSONObject

/**
 * Migration ("graduation") detection. Reads the migrations hotset and diffs it against LocalRuns,
 * so the only signal is migrations of tokens that were run locally.
 */
object MigrationsWatch {

    data class GradEvent(val symbol: String, val mint: String, val tsMs: Long)

    private val seen = mutableSetOf<String>()   // mints already announced or forced as seen

    /**
     * Poll once; return a NEW migration among local runs that happened after the run was opened, or null.
     */
    fun poll(): GradEvent? {
        val root = ButterApi.getJson("/api/v1/research/migrations/hotset?n=40")
        val arr = root.optJSONArray("tokens") ?: return null

        // mint -> first local run with that mint.
        val ourEntry = LinkedHashMap<String, Run>()
        for (run in LocalRuns.snapshot()) {
            val m = run.mint.trim()
            // Mints under 20 characters are ignored; the first run per mint in snapshot order
            // wins.
            if (m.length >= 20) ourEntry.putIfAbsent(m, run)
        }

        /**
         * With no local runs nothing can qualify, so the hotset is not scanned.
         */
        if (ourEntry.isEmpty()) return null

        for (i in 0 until arr.length()) {
            val t = arr.optJSONObject(i) ?: continue
            val mint = t.optString("mint").ifBlank { t.optString("contractaddress") }.trim()
            if (mint.length < 20 || mint in seen) continue
            // Matched case-insensitively; the event carries the hotset's spelling of the mint.
            val owned = ourEntry.entries.firstOrNull { it.key.equals(mint, ignoreCase = true) } ?: continue
            val run = owned.value
            val tsMs = parseTsMs(t) ?: continue
            if (tsMs <= run.openedAtMs) continue   // migrated before the run was opened → not a graduation
            // Marked seen only once accepted, so an entry skipped for a missing or early time is
            // rechecked next poll.
            seen.add(mint)
            val sym = t.optString("symbol").uppercase().trimStart('$')
            // Blank symbols, including a bare "$", fall back to the first six mint characters.
            return GradEvent(symbol = sym.ifBlank { mint.take(6) }, mint = mint, tsMs = tsMs)
        }
        return null
    }

    // "ts" may be epoch seconds or epoch ms (values above 1e12 are taken as ms); otherwise
    // "migration_time" is parsed as an ISO instant. Result is epoch ms.
    private fun parseTsMs(t: JSONObject): Long? {
        if (t.has("ts") && !t.isNull("ts")) {
            t.optDouble("ts", Double.NaN).takeIf { !it.isNaN() && it > 0 }?.let {
                // e.g. 1.7e9 seconds becomes 1.7e12 ms, while 1.7e12 stays as ms.
                return (if (it > 1e12) it else it * 1000.0).toLong()
            }
            t.optString("ts").toDoubleOrNull()?.let {
                return (if (it > 1e12) it else it * 1000.0).toLong()
            }
        }
        val raw = t.optString("migration_time").takeIf { it.isNotBlank() && it != "null" } ?: return null
        return runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
    }

    /** Mark a mint as already announced so [poll] skips it. */
    fun forceSeen(symbolOrMint: String) { seen.add(symbolOrMint.trim()) }
}
