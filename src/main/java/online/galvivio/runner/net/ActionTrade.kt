/*
 * Builds JSON request bodies for buy and sell trades, posts them to the trade execute endpoint,
 * and reads the reply into an ExecuteResult. Callers build a body with buyBody or sellBody, pass
 * it to execute, and get back parsed ledger fields along with the raw response. The remaining
 * functions are read-only GET lookups for quotes, fills and positions, all through ButterApi.
 * Every trade body fixes fee_schedule to "runner".
 */
package online.galvivio.runner.net

import java.net.URLEncoder
import org.json.JSONObject

/** Buy/sell via POST /api/v1/trade/execute with runner fee_schedule + required mode. */
object ActionTrade {

    /**
     * Default slippage_pct for both buyBody and sellBody.
     */
    const val DESK_SLIPPAGE_PCT = 25.0

    data class ExecuteResult(
        val ok: Boolean,
        val chain: String,
        val fillId: Long?,
        val positionId: Long?,
        val ledgerStatus: String?,
        val signature: String?,
        val why: String?,
        /** From execute ledger when present. */
        val price: Double? = null,
        val qty: Double? = null,
        val avgEntry: Double? = null,
        val raw: JSONObject,
        /** Staged risk block from the ledger (if present). */
        val riskStaged: JSONObject? = null,
    )

    /** Preview buy quote. */
    fun quoteBuy(sizeSol: Double, chain: String = "solana"): JSONObject =
        ButterApi.getJson(
            "/api/v1/action/quote?side=buy&size_sol=$sizeSol&fee_schedule=runner&chain=$chain"
        )

    fun execute(body: JSONObject): ExecuteResult {
        val resp = ButterApi.postJson("/api/v1/trade/execute", body)
        val ledger = resp.optJSONObject("ledger")
        val ok = resp.optBoolean("ok", false)
        val chain = resp.optString("chain", body.optString("chain", "solana"))
        /**
         * The has check is needed because optLong returns 0 for a missing key, so without it an
         * absent fill_id would read as 0 instead of null.
         */
        val fillId = ledger?.optLong("fill_id")?.takeIf { ledger.has("fill_id") }
        val positionId = ledger?.optLong("position_id")?.takeIf { ledger.has("position_id") }
        val status = ledger?.optString("status")?.nonBlank()
        /**
         * If the ledger has no usable signature, the one under submit is used.
         */
        val sig = ledger?.optString("signature")?.nonBlank()
            ?: resp.optJSONObject("submit")?.optString("signature")?.nonBlank()
        val why = ledger?.optString("why")?.nonBlank()
        /**
         * These are null when the value is missing, JSON null, not numeric, zero or negative.
         */
        val price = ledger.executePos("price")
        val qty = ledger.executePos("qty")
        val avg = ledger.executePos("avg_entry")
        val riskStaged = ledger?.optJSONObject("risk")
        return ExecuteResult(
            ok = ok,
            chain = chain,
            fillId = fillId,
            positionId = positionId,
            ledgerStatus = status,
            signature = sig,
            why = why,
            price = price,
            qty = qty,
            avgEntry = avg,
            raw = resp,
            riskStaged = riskStaged,
        )
    }

    /**
     * Turns "", whitespace-only text and the literal string "null" into null.
     */
    private fun String?.nonBlank(): String? = this?.takeIf { it.isNotBlank() && it != "null" }

    private fun JSONObject?.executePos(key: String): Double? {
        if (this == null || !has(key) || isNull(key)) return null
        // A NaN default makes a non-numeric value fail isFinite. For example, "price": 0 gives
        // null.
        val v = optDouble(key, Double.NaN)
        return if (v.isFinite() && v > 0) v else null
    }

    fun buyBody(
        mint: String,
        sizeSol: Double,
        chain: String = "solana",
        mode: String = "runner",
        slippagePct: Double = DESK_SLIPPAGE_PCT,
        ethAmount: Double? = null,
        /** Optional risk block sent as-is. */
        risk: JSONObject? = null,
        /** Keys merged into the top level of the body. */
        grab: JSONObject? = null,
    ): JSONObject {
        val o = JSONObject()
            .put("mint", mint)
            .put("side", "buy")
            .put("chain", chain)
            .put("fee_schedule", "runner")
            .put("mode", mode)
            .put("slippage_pct", slippagePct)
        if (risk != null) {
            o.put("risk", risk)
        }
        // Grab keys are copied after risk, so a grab key such as "risk" or "mode" overwrites the
        // value set above. The size field is written afterwards, so it overrides a size key in
        // grab.
        if (grab != null) {
            val it = grab.keys()
            while (it.hasNext()) {
                val k = it.next()
                o.put(k, grab.get(k))
            }
        }
        when {
            // The chain match ignores case. For chain "RH", sizeSol 0.5 and ethAmount null, the
            // body gets eth_amount 0.5 and no size_sol.
            chain.equals("robinhood", true) || chain.equals("rh", true) -> o.put("eth_amount", ethAmount ?: sizeSol)
            else -> o.put("size_sol", sizeSol)
        }
        return o
    }

    fun sellBody(
        mint: String,
        tokenAmount: Double,
        chain: String = "solana",
        mode: String = "runner",
        slippagePct: Double = DESK_SLIPPAGE_PCT,
    ): JSONObject = JSONObject()
        .put("mint", mint)
        .put("side", "sell")
        .put("token_amount", tokenAmount)
        .put("chain", chain)
        .put("fee_schedule", "runner")
        .put("mode", mode)
        .put("slippage_pct", slippagePct)

    /** Recent fills, optionally filtered by mint and chain. */
    fun fills(limit: Int = 40, mint: String? = null, chain: String? = null): JSONObject {
        val q = buildString {
            append("/api/v1/trade/fills?limit=$limit")
            // The mint is URL-encoded, but the chain is appended as it is.
            if (!mint.isNullOrBlank()) append("&mint=${URLEncoder.encode(mint, "UTF-8")}")
            if (!chain.isNullOrBlank()) append("&chain=$chain")
        }
        return ButterApi.getJson(q)
    }

    /** Look up a single ledger row by fill id (last 100 scan). */
    fun fillById(fillId: Long, mint: String? = null, chain: String? = null): JSONObject? {
        // Only the latest 100 fills are searched, so an older fill is not found. The rows can come
        // under either "fills" or "rows", and a row matches on either "id" or "fill_id".
        val resp = fills(100, mint, chain)
        val arr = resp.optJSONArray("fills") ?: resp.optJSONArray("rows") ?: return null
        for (i in 0 until arr.length()) {
            val row = arr.optJSONObject(i) ?: continue
            if (row.optLong("id") == fillId || row.optLong("fill_id") == fillId) return row
        }
        return null
    }

    /**
     * The mint is URL-encoded because it is part of the path.
     */
    fun position(mint: String, chain: String = "solana"): JSONObject =
        ButterApi.getJson("/api/v1/trade/positions/${URLEncoder.encode(mint, "UTF-8")}?chain=$chain")

    fun openPositions(chain: String = "solana"): JSONObject =
        ButterApi.getJson("/api/v1/trade/positions?status=open&chain=$chain")
}
