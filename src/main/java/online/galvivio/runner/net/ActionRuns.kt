package online.galvivio.runner.net

import kotlinx.coroutines.delay
import online.galvivio.runner.data.TokenNames
import org.json.JSONObject

/** Action-runs log and settlement P&L read from the backend. */
object ActionRuns {

    data class Settled(
        val positionId: Long,
        val mint: String,
        val outcome: String?,
        val costSol: Double?, val proceedsSol: Double?, val feesSol: Double?,
        val realizedSol: Double?,
        val costUsd: Double? = null,
        val proceedsUsd: Double? = null,
        val feesUsd: Double? = null,
        val realizedUsd: Double? = null,
        val incomplete: Boolean, val holdSec: Int?, val cheesePct: Double?,
    ) {
        /**
         * Return % on the run: realized P&L divided by the position's cost, × 100.
         *
         * Uses USD when both sides have it; otherwise falls back to the SOL figures.
         * Null when neither pair is available or the cost is not positive.
         */
        val pnlPct: Double?
            get() {
                // A zero or negative USD cost falls through to the SOL pair instead of returning
                // null. For example, realizedUsd 5 on costUsd 20 gives 25.0.
                if (costUsd != null && realizedUsd != null && costUsd > 0) {
                    return (realizedUsd / costUsd) * 100.0
                }
                if (costSol != null && realizedSol != null) {
                    // A non-positive SOL cost gives null rather than an infinite or NaN
                    // percentage.
                    if (costSol <= 0) return null
                    return (realizedSol / costSol) * 100.0
                }
                return null
            }
    }

    data class LogRow(
        val positionId: Long,
        val mint: String,
        val symbol: String,
        val outcome: String,
        val realizedSol: Double?,
        val realizedUsd: Double? = null,
        val incomplete: Boolean,
        val holdSec: Int?,
        val cheesePct: Double?,
        val closedAt: String?,
    )

    /** Aggregate roll-up for a time window. Null fields = not reported by the backend. */
    data class HaulSummary(
        val totalRealized: Double?,
        val totalRealizedUsd: Double?,
        val runsSent: Int, val cheesed: Int, val snapped: Int, val bailed: Int,
        val hitRate: Double?, val bestRun: Double?, val bestRunUsd: Double?,
        val avgHoldSec: Int?, val incompleteRuns: Int,
        val empty: Boolean, val source: String,
    )

    /**
     * Aggregate roll-up ("your haul") from GET /api/v1/action/haul for the given
     * quote currency. The hit rate is converted from a fraction to a percentage.
     */
    fun haul(quote: String = "SOL"): HaulSummary {
        val json = ButterApi.getJson("/api/v1/action/haul?quote_ccy=$quote")
        /**
         * Missing counters read as 0, and a missing "empty" flag counts as empty.
         */
        return HaulSummary(
            totalRealized = optDoubleOrNull(json, "total_realized"),
            totalRealizedUsd = optDoubleOrNull(json, "total_realized_usd") ?: optDoubleOrNull(json, "realized_usd"),
            runsSent = json.optInt("runs_sent", 0),
            cheesed = json.optInt("cheesed", 0), snapped = json.optInt("snapped", 0), bailed = json.optInt("bailed", 0),
            hitRate = optDoubleOrNull(json, "hit_rate")?.let { it * 100.0 },
            bestRun = optDoubleOrNull(json, "best_run"),
            bestRunUsd = optDoubleOrNull(json, "best_run_usd"),
            avgHoldSec = optDoubleOrNull(json, "avg_hold_sec")?.toInt(),
            incompleteRuns = json.optInt("incomplete_runs", 0),
            empty = json.optBoolean("empty", true),
            source = json.optString("source", ""),
        )
    }

    fun list(limit: Int = 40, chain: String = "solana"): List<LogRow> {
        // A response without a "runs" array yields an empty list; entries that are not objects are
        // dropped.
        val arr = ButterApi.getJson("/api/v1/action/runs?limit=$limit&chain=$chain").optJSONArray("runs") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parseLog) }
    }

    /** Null for a non-positive id or when the response carries no "run" object. */
    fun get(positionId: Long): Settled? {
        // Skips the network call for ids that cannot exist.
        if (positionId <= 0) return null
        val run = ButterApi.getJson("/api/v1/action/runs/$positionId").optJSONObject("run") ?: return null
        return parseSettled(run)
    }

    /**
     * Polls [get] up to [attempts] times, backing off from 0.5s to at most 3s between
     * tries. Returns the first complete row with a realized figure, or otherwise the
     * last snapshot (null if the last fetch failed).
     */
    suspend fun awaitSettled(positionId: Long, attempts: Int = 12): Settled? {
        var last: Settled? = null
        // Each attempt replaces the previous snapshot, so a failed final fetch returns null even
        // if earlier ones succeeded. Zero attempts returns null without fetching.
        repeat(attempts) { i ->
            last = runCatching { get(positionId) }.getOrNull()
            // Either a USD or a SOL realized figure counts as settled.
            if (last != null && !last!!.incomplete && (last!!.realizedUsd != null || last!!.realizedSol != null)) return last
            // Waits 0.5s, 1s, 1.5s, 2s, 2.5s, then 3s from the sixth try on, so the default 12
            // attempts sleep about 28.5s in total.
            delay(minOf(i + 1, 6) * 500L)
        }
        // When attempts run out, this may still be an incomplete row.
        return last
    }

    /** Flat snake_case fields; the *_sol and *_native names are both accepted
     *  (fees prefer fees_native, the others prefer the *_sol name). */
    private fun parseSettled(o: JSONObject) = Settled(
        positionId = o.optLong("position_id"), mint = o.optString("mint"),
        outcome = o.optString("outcome").takeIf { it.isNotBlank() && it != "null" },
        costSol = optDoubleOrNull(o, "cost_sol") ?: optDoubleOrNull(o, "cost_native"),
        proceedsSol = optDoubleOrNull(o, "proceeds_sol") ?: optDoubleOrNull(o, "proceeds_native"),
        feesSol = optDoubleOrNull(o, "fees_native") ?: optDoubleOrNull(o, "fees_sol"),
        realizedSol = optDoubleOrNull(o, "realized_sol") ?: optDoubleOrNull(o, "realized_native"),
        costUsd = optDoubleOrNull(o, "cost_usd"),
        proceedsUsd = optDoubleOrNull(o, "proceeds_usd"),
        feesUsd = optDoubleOrNull(o, "fees_usd"),
        realizedUsd = optDoubleOrNull(o, "realized_usd"),
        incomplete = o.optBoolean("pnl_incomplete", true),
        holdSec = if (o.has("hold_sec") && !o.isNull("hold_sec")) o.optInt("hold_sec") else null,
        cheesePct = optDoubleOrNull(o, "cheese_pct"),
    )

    private fun parseLog(o: JSONObject): LogRow {
        val mint = o.optString("mint")
        val pid = o.optLong("position_id")
        // Symbol falls back to the token name cache, then to the start of the mint.
        val symbol = o.optString("symbol").ifBlank {
            // For a mint "abcdefgh" with no cached name this gives "ABCDEF"; an empty mint shows
            // "—".
            TokenNames.lookup(mint)?.symbol ?: mint.take(6).uppercase().ifBlank { "—" }
        }
        // Unlike parseSettled, a missing pnl_incomplete counts as complete here, and a missing
        // outcome reads as "bailed".
        return LogRow(
            positionId = pid,
            mint = mint,
            symbol = symbol,
            outcome = o.optString("outcome", "bailed"),
            realizedSol = optDoubleOrNull(o, "realized_sol") ?: optDoubleOrNull(o, "realized_native"),
            realizedUsd = optDoubleOrNull(o, "realized_usd"),
            incomplete = o.optBoolean("pnl_incomplete", false),
            holdSec = if (o.has("hold_sec") && !o.isNull("hold_sec")) o.optInt("hold_sec") else null,
            cheesePct = optDoubleOrNull(o, "cheese_pct"),
            closedAt = o.optString("closed_at").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /** org.json.optDouble returns NaN, not null, for a missing or unparsable field.
     *  Treat missing, JSON-null and NaN as null here. */
    private fun optDoubleOrNull(o: JSONObject, key: String): Double? {
        // The has/isNull check comes first because optDouble alone would turn a JSON null into
        // NaN.
        if (!o.has(key) || o.isNull(key)) return null
        val d = o.optDouble(key, Double.NaN)
        return if (d.isNaN()) null else d
    }
}
