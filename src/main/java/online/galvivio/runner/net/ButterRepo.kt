/*
 * Fetches gate, price, wallet and leaderboard data from backend JSON endpoints through
 * ButterApi.getJson and turns each response into a nullable number, a small data class or a
 * default value. Prices and balances share one filter: non-finite values become null, and so do
 * values out of range. The object holds no state, so its methods can be called in any order. Code
 * redemption is passed on to GateClient, and usdApproxLabel only formats numbers the caller
 * already has.
 */
package online.galvivio.runner.net

import org.json.JSONArray
import org.json.JSONObject

object ButterRepo {
    fun scarcity(): Scarcity {
        val j = ButterApi.getJson("/api/v1/gate/scarcity")
        return Scarcity(
            j.optInt("rats_inside", 0),
            j.optInt("codes_left", 0),
            j.optString("footer", "RATS INSIDE · CODES LEFT"),
        )
    }

    fun solUsd(): Double? {
        val j = ButterApi.getJson("/api/v1/research/sol_price")
        // A JSON null or missing "usd" returns null here. The filter then rejects NaN, infinity,
        // zero and negatives, so a price of 0.0 also becomes null.
        if (j.isNull("usd")) return null
        return j.optDouble("usd", Double.NaN).takeIf { !it.isNaN() && !it.isInfinite() && it > 0.0 }
    }

    /**
     * ETH/USD from /api/v1/research/native_price?chain=robinhood.
     * Returns null when the server has no usable price.
     */
    fun ethUsd(): Double? {
        val j = ButterApi.getJson("/api/v1/research/native_price?chain=robinhood")
        if (j.isNull("usd")) return null
        return j.optDouble("usd", Double.NaN).takeIf { !it.isNaN() && !it.isInfinite() && it > 0.0 }
    }

    /**
     * USD balance for an address from
     * /api/v1/wallet/balance?address=<addr>&chain=<id>. Null on miss.
     */
    fun balanceUsd(address: String, chain: String): Double? {
        val enc = java.net.URLEncoder.encode(address, "UTF-8")
        val j = ButterApi.getJson("/api/v1/wallet/balance?address=$enc&chain=$chain")
        // "ok" defaults to true, so a body without that key is still read. Only an explicit false
        // gives null.
        if (!j.optBoolean("ok", true)) return null
        if (j.isNull("balance_usd")) return null
        // Unlike the price readers, zero passes here (>= 0), because an empty wallet is a real
        // balance.
        return j.optDouble("balance_usd", Double.NaN)
            .takeIf { !it.isNaN() && !it.isInfinite() && it >= 0.0 }
    }

    /** ETH balance on Robinhood from /api/v1/wallet/balance. */
    fun ethBalance(address: String): Double? {
        val enc = java.net.URLEncoder.encode(address, "UTF-8")
        val j = ButterApi.getJson("/api/v1/wallet/balance?address=$enc&chain=robinhood")
        if (!j.optBoolean("ok", true)) return null
        return j.optDouble("eth", Double.NaN)
            .takeIf { !it.isNaN() && !it.isInfinite() && it >= 0.0 }
    }

    /** Both native (eth/sol) and balance_usd. */
    data class WalletBalance(val native: Double?, val usd: Double?)

    fun walletBalance(address: String, chain: String): WalletBalance {
        val enc = java.net.URLEncoder.encode(address, "UTF-8")
        val j = ButterApi.getJson("/api/v1/wallet/balance?address=$enc&chain=$chain")
        if (!j.optBoolean("ok", true)) return WalletBalance(null, null)
        /**
         * Any chain other than "robinhood" reads the "sol" key, so an unknown chain id is looked
         * up as SOL.
         */
        val nativeKey = if (chain == "robinhood") "eth" else "sol"
        return WalletBalance(
            native = numberOrNull(j, nativeKey),
            usd = numberOrNull(j, "balance_usd"),
        )
    }

    /**
     * This is the shared balance filter. A null or missing key, NaN, infinity or a negative value
     * gives null, and 0.0 is kept.
     */
    private fun numberOrNull(j: JSONObject, key: String): Double? {
        if (j.isNull(key)) return null
        return j.optDouble(key, Double.NaN)
            .takeIf { !it.isNaN() && !it.isInfinite() && it >= 0.0 }
    }

    /**
     * USD approx label for a SOL amount; em-dash when the SOL/USD price
     * is unknown.
     */
    fun usdApproxLabel(solAmount: Int, solUsd: Double?): String {
        if (solUsd == null) return "—"
        val usd = solAmount * solUsd
        // With a price of 150.0, 25 SOL is 3750, which gives "~$3.8K", and 5 SOL is 750, which
        // gives "~$750". String.format uses the default locale, so the decimal separator can be a
        // comma.
        return when {
            usd >= 10_000.0 -> "~$%.1fK".format(usd / 1_000.0)
            usd >= 1_000.0 -> "~$%.1fK".format(usd / 1_000.0)
            else -> "~$%.0f".format(usd)
        }
    }

    fun redeem(code: String): Boolean = GateClient.redeem(code)

    fun gateStatus(): Boolean {
        val j = ButterApi.getJson("/api/v1/gate/status")
        return j.optBoolean("ok", false)
    }

    /**
     * Fee preview for a buy on the Runner fee schedule. Returns
     * (fee_bps, fee_label) from /api/v1/action/quote, defaulting to
     * 100 and "1%".
     */
    fun quoteRunner(sizeSol: Double): Pair<Int, String> {
        // sizeSol goes in through Double.toString, so 0.5 is sent as "0.5" but 0.0001 is sent as
        // "1.0E-4".
        val j = ButterApi.getJson("/api/v1/action/quote?side=buy&size_sol=$sizeSol&fee_schedule=runner")
        return j.optInt("fee_bps", 100) to j.optString("fee_label", "1%")
    }

    /**
     * /api/v1/rats/top?limit=N — parses the season meta, the ranked rows
     * and the caller's own row. Falls back to an empty board when `ok`
     * is false.
     */
    fun topRats(limit: Int = 25, quoteCcy: String = "SOL"): TopRatsBoard {
        val enc = java.net.URLEncoder.encode(quoteCcy, "UTF-8")
        val j = ButterApi.getJson("/api/v1/rats/top?quote_ccy=$enc&limit=$limit")
        // Here "ok" defaults to false, so a body with no "ok" key yields the empty board.
        if (!j.optBoolean("ok", false)) {
            return TopRatsBoard("SEASON", 0, null, 0, emptyList(), null, null)
        }
        val season = j.optJSONObject("season")
        // A missing "rows" array gives an empty list, but getJSONObject throws if an element is
        // not an object.
        val rowsArr = j.optJSONArray("rows") ?: JSONArray()
        val rows = buildList {
            for (i in 0 until rowsArr.length()) {
                val r = rowsArr.getJSONObject(i)
                add(parseTopRat(r))
            }
        }
        val meObj = j.optJSONObject("me")
        // The caller's row is kept only when it has a "rank" and does not set "ok" to false.
        val me = meObj?.takeIf { it.optBoolean("ok", true) && it.has("rank") }
            ?.let { parseTopRat(it) }
        // A blank label, or the literal string "null", falls back to "SEASON " plus the id, so id
        // 7 gives "SEASON 7" and a missing season gives "SEASON". The count "n" defaults to the
        // number of parsed rows.
        return TopRatsBoard(
            season?.optString("label")?.takeIf { it.isNotBlank() && it != "null" }
                ?: "SEASON ${season?.optString("id") ?: ""}".trim(),
            season?.optInt("seconds_remaining", 0) ?: 0,
            if (season != null && !season.isNull("pot")) season.optDouble("pot") else null,
            j.optInt("n", rows.size),
            rows,
            me,
            if (meObj != null && !meObj.isNull("gap_to_40")) meObj.optDouble("gap_to_40") else null,
        )
    }

    /**
     * Missing fields take org.json defaults: 0 for ints, "" for strings and NaN for haul. The tier
     * text tries "tier_label" first, then "tier".
     */
    private fun parseTopRat(r: JSONObject): TopRatRow = TopRatRow(
        r.optInt("rank"),
        r.optString("handle"),
        r.optInt("rat_number"),
        r.optDouble("haul"),
        r.optInt("runs_sent"),
        if (r.isNull("hit_rate")) null else r.optDouble("hit_rate"),
        r.optString("tier_label").ifBlank { r.optString("tier").ifBlank { "" } },
    )
}
