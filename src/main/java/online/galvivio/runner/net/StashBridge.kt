/*
 * StashBridge wraps the account API's bridge endpoints for both directions between SOL and ETH: a
 * quote call and an execute call for each direction, plus order-status polling. Every public call
 * trims its input and returns early on blank input. Otherwise it calls ButterApi and reads the
 * JSON reply with opt* accessors, so missing fields become nulls instead of errors. It turns raw
 * integer amounts into decimal strings through lamportsToSol and weiToEth. Failures are caught and
 * returned as text in Quote.note or Move.err, with humanErr shaping ApiException bodies; the order
 * id that execute returns is what orderStatus later polls, and statusLooksFilled judges the
 * result.
 */
package online.galvivio.runner.net

import java.net.URLEncoder
import org.json.JSONObject

/**
 * $STASH bridge between SOL and ETH over the account API's deBridge routes.
 *
 * SOL→ETH quote fields read:
 *   { src:{amount:lamports},
 *     dst:{amount:wei,decimals, approximate_usd},
 *     protocol_fee, prepended_operating_expense }
 */
object StashBridge {

    /**
     * A failed quote fills only note and leaves every amount null, so callers must check srcSol or
     * dstEth before treating the quote as usable.
     */
    data class Quote(
        val srcSol: String?,
        val dstEth: String?,
        val usd: Double?,
        val note: String,
        val theirFeeSol: String? = null,
    )

    /**
     * Request a real quote for [amountSol]. Never throws into the UI:
     * every failure becomes [Quote.note] so the card can show *why*.
     */
    fun quote(amountSol: String): Quote {
        val amt = amountSol.trim()
        if (amt.isEmpty()) return Quote(null, null, null, "enter an amount")
        /**
         * Encoding keeps characters such as spaces or '&' in user input from breaking the query
         * string.
         */
        val q = URLEncoder.encode(amt, "UTF-8")
        return try {
            val o = ButterApi.getJsonLong("/api/v1/account/bridge/sol-to-rh/quote?amount_sol=$q")
            val src = o.optJSONObject("src")
            val dst = o.optJSONObject("dst")
            // Lamports carry nine decimal places, so an amount of 1500000000 becomes "1.5".
            val srcSol = lamportsToSol(src?.opt("amount"))
            // When dst or its decimals key is missing, 18 decimals are used; weiToEth also clamps
            // out-of-range values.
            val dstEth = weiToEth(dst?.opt("amount"), dst?.optInt("decimals", 18) ?: 18)
            val usd = dst?.let { d ->
                val u = d.optDouble("approximate_usd", Double.NaN)
                if (u.isFinite()) u else null
            }
            val usdStr = usd?.let { "" + "".format(it) } ?: ""
            // toLongOrNull drops absent keys, non-numeric text and fractional strings such as
            // "1.5", so only whole-lamport fee values are summed.
            val amts = listOf("", "protocol_fee", "prepended_operating_expense").mapNotNull {
                o.opt(it)?.toString()?.trim()?.toLongOrNull()
            }
            val feeSum = amts.sum()
            Quote(
                srcSol, dstEth, usd,
                note = "" + (srcSol ?: amt) + "" + (dstEth ?: "") + "" + usdStr + " · quote ~30s",
                theirFeeSol = if (feeSum > 0L) "".format(feeSum / 1e9).trimEnd('0').trimEnd(*charArrayOf()) else null,
            )
        } catch (e: ApiException) {
            // API errors with a JSON body are rewritten by humanErr into short prompts for the
            // card.
            Quote(null, null, null, humanErr(e))
        } catch (e: Exception) {
            // Any other failure shows its message capped at 140 characters, or "quote failed" when
            // there is no message.
            Quote(null, null, null, e.message?.take(140) ?: "quote failed")
        }
    }

    /**
     * Reverse: ETH→SOL quote (`rh-to-sol/quote?amount_eth=`).
     * Same defensive parsing. Source = ETH (wei), destination = SOL (lamports).
     */
    fun quoteReverse(amountEth: String): Quote {
        val amt = amountEth.trim()
        if (amt.isEmpty()) return Quote(null, null, null, "enter an amount")
        val q = URLEncoder.encode(amt, "UTF-8")
        return try {
            val o = ButterApi.getJsonLong("/api/v1/account/bridge/rh-to-sol/quote?amount_eth=$q")
            val src = o.optJSONObject("src")
            val dst = o.optJSONObject("dst")
            // In this direction the source is wei with its own decimals and the destination is
            // lamports, the reverse of quote.
            val ethIn = weiToEth(src?.opt("amount"), src?.optInt("decimals", 18) ?: 18)
            val solOut = lamportsToSol(dst?.opt("amount"))
            val usd = dst?.let {
                val u = it.optDouble("approximate_usd", Double.NaN)
                if (u.isFinite()) u else null
            }
            val usdStr = usd?.let { "" + "".format(it) } ?: ""
            val amts = listOf("", "protocol_fee", "prepended_operating_expense").mapNotNull {
                // Here fees are parsed as BigDecimal, so decimal strings count; when none are
                // present the fold leaves ZERO and theirFeeSol stays null.
                o.opt(it)?.toString()?.trim()?.toBigDecimalOrNull()
            }.fold(java.math.BigDecimal.ZERO, java.math.BigDecimal::add)
            Quote(
                ethIn, solOut, usd,
                note = "" + (ethIn ?: amt) + "" + (solOut ?: "") + "" + usdStr + " · quote ~30s",
                theirFeeSol = if (amts > java.math.BigDecimal.ZERO) amts.divide(java.math.BigDecimal("")).toPlainString().take(10).trimEnd('0').trimEnd(*charArrayOf()) else null,
            )
        } catch (e: ApiException) {
            Quote(null, null, null, humanErr(e))
        } catch (e: Exception) {
            Quote(null, null, null, e.message?.take(140) ?: "quote failed")
        }
    }

    /** Reverse execute: ETH→SOL move. */
    fun executeReverse(amountEth: String): Move {
        val amt = amountEth.trim()
        if (amt.isEmpty()) return Move(false, null, null, "enter an amount", null)
        return try {
            // The amount goes out as the trimmed string, not as a parsed number.
            val body = JSONObject().put("amount_eth", amt)
            val r = ButterApi.postJsonLong("/api/v1/account/bridge/rh-to-sol/execute", body)
            // optString gives "" for a missing key and may give the text "null" for a JSON null,
            // so both are rejected before falling back to quote.order_id.
            val orderId = r.optString("order_id").takeIf { it.isNotBlank() && it != "null" }
                ?: r.optJSONObject("quote")?.optString("order_id")
                    ?.takeIf { it.isNotBlank() && it != "null" }
            // A sign.signature value is preferred; sign.tx_hash is used only when the signature is
            // blank or missing.
            val sig = r.optJSONObject("sign")?.optString("signature")
                ?.takeIf { it.isNotBlank() && it != "null" }
                ?: r.optJSONObject("sign")?.optString("tx_hash")
                    ?.takeIf { it.isNotBlank() && it != "null" }
            val quote = r.optJSONObject("quote")
            // For this direction the arrival amount is SOL, yet it is still stored in Move.dstEth.
            val solOut = lamportsToSol(quote?.optJSONObject("dst")?.opt("amount"))
            if (r.optBoolean("", true) || !r.has("")) {
                Move(true, orderId, sig, null, solOut)
            } else {
                // Even a failed Move keeps any order id and signature found, so the caller can
                // still show or poll them.
                Move(false, orderId, sig, r.optString("error").ifBlank { "move failed" }, solOut)
            }
        } catch (e: ApiException) {
            Move(false, null, null, humanErr(e), null)
        } catch (e: Exception) {
            // Non-API failures are capped at 160 characters, or fall back to "move failed".
            Move(false, null, null, e.message?.take(160) ?: "move failed", null)
        }
    }

    /**
     * Execute the SOL→ETH move.
     * The returned [Move.dstEth] is the quoted arrival amount (ETH).
     */
    fun execute(amountSol: String): Move {
        val amt = amountSol.trim()
        if (amt.isEmpty()) return Move(false, null, null, "enter an amount", null)
        return try {
            val body = JSONObject().put("amount_sol", amt)
            val r = ButterApi.postJsonLong("/api/v1/account/bridge/sol-to-rh/execute", body)
            // order_id may live top-level or nested under .quote.
            val orderId = r.optString("order_id").takeIf { it.isNotBlank() && it != "null" }
                ?: r.optJSONObject("quote")?.optString("order_id")
                    ?.takeIf { it.isNotBlank() && it != "null" }
            val sig = r.optJSONObject("sign")?.optString("signature")?.takeIf { it.isNotBlank() && it != "null" }
                ?: r.optJSONObject("sign")?.optString("tx_hash")?.takeIf { it.isNotBlank() && it != "null" }
            val dstNode = r.optJSONObject("quote")?.optJSONObject("dst")
            // The arrival amount comes from the nested quote and is cut to at most eight decimal
            // places by weiToEth.
            val dstEth = weiToEth(dstNode?.opt("amount"), dstNode?.optInt("decimals", 18) ?: 18)
            // Only an explicit false flag counts as failure; an absent flag is success.
            val success = r.optBoolean("", true) || !r.has("")
            if (success) {
                Move(true, orderId, sig, null, dstEth)
            } else {
                Move(false, orderId, sig, r.optString("error").ifBlank { "move failed" }, dstEth)
            }
        } catch (e: ApiException) {
            Move(false, null, null, humanErr(e), null)
        } catch (e: Exception) {
            Move(false, null, null, e.message?.take(160) ?: "move failed", null)
        }
    }

    /**
     * True fill signal for an order: fulfilled/claimed, or unlocked.
     */
    fun statusLooksFilled(status: String?): Boolean {
        // A null status becomes "" and so never counts as filled; lowercasing lets
        // "OrderFulfilled" and "Fulfilled" both match.
        val s = (status ?: "").lowercase()
        return s.contains("fulfill") || s == "claimed" || s.contains("unlock")
    }

    /** Poll an order's status; null when it is unavailable. */
    fun orderStatus(orderId: String): String? {
        val id = orderId.trim()
        if (id.isEmpty()) return null
        val q = URLEncoder.encode(id, "UTF-8")
        return try {
            // The lookup always goes to the sol-to-rh orders path, whichever execute call produced
            // the id.
            ButterApi.getJson("/api/v1/account/bridge/sol-to-rh/orders/$q")
                .optString("status")
                .takeIf { it.isNotBlank() && it != "null" }
        } catch (e: Exception) {
            // Network, HTTP and parse errors all collapse to null, so callers cannot tell them
            // apart from a missing status.
            null
        }
    }

    /**
     * When ok is false, err holds the reason; dstEth holds whichever destination amount the
     * execute call parsed, ETH or SOL.
     */
    data class Move(
        val ok: Boolean,
        val orderId: String?,
        val sig: String?,
        val err: String?,
        val dstEth: String?,
    )

    /**
     * The code comes from FillFailClassifier.extractCode, lowercased, or "" when none is found.
     * The detail is read from body.detail, which may be an object with message or error, or a
     * string; otherwise the top-level message is used. A body that is not JSON gives a null
     * detail.
     */
    private fun humanErr(e: ApiException): String {
        val code = FillFailClassifier
            .extractCode(e.body)?.lowercase() ?: ""
        val detail = runCatching {
            val j = JSONObject(e.body)
            val d = j.opt("detail")
            when (d) {
                is JSONObject -> d.optString("message").takeIf { it.isNotBlank() && it != "null" }
                    ?: d.optString("error").takeIf { it.isNotBlank() && it != "null" }
                is String -> d.ifBlank { null }
                else -> j.optString("message").takeIf { it.isNotBlank() && it != "null" }
            }
        }.getOrNull()
        /**
         * Known codes map to fixed action prompts, except that a low-amount error prefers the
         * server's detail. Anything else falls back to the detail, then the exception message,
         * then "HTTP <code>", capped at 160 characters.
         */
        return when (code) {
            "delegation_not_armed" -> "GRANT ONE-TAP first, then MOVE"
            "solana_wallet_missing" -> "NO STASH ADDRESS — sign in / create wallet"
            "error_low_give_amount" -> detail ?: "amount too small for deBridge opex"
            else -> (detail?.takeIf { it.isNotBlank() }?.take(160)
                ?: (e.message ?: "HTTP ${e.code}").take(160))
        }
    }

    private fun lamportsToSol(raw: Any?): String? {
        // JSONObject.NULL stands for an explicit JSON null and must be treated like a missing
        // value.
        if (raw == null || raw == JSONObject.NULL) return null
        return runCatching {
            // Parsing toString() accepts both numbers and numeric strings; anything else throws
            // and becomes null. For 10000000000, stripTrailingZeros gives 1E+1, and toPlainString
            // turns that into "10".
            java.math.BigDecimal(raw.toString()).movePointLeft(9)
                .stripTrailingZeros().toPlainString()
        }.getOrNull()
    }

    private fun weiToEth(raw: Any?, decimals: Int): String? {
        if (raw == null || raw == JSONObject.NULL) return null
        return runCatching {
            // Decimals outside 0..36 fall back to 18, which keeps absurd server values from
            // shifting the point arbitrarily.
            val d = if (decimals in 0..36) decimals else 18
            // Rounding DOWN truncates rather than rounds up: 1234567890123456789 wei at 18
            // decimals becomes "1.23456789".
            java.math.BigDecimal(raw.toString()).movePointLeft(d)
                .setScale(8, java.math.RoundingMode.DOWN)
                .stripTrailingZeros().toPlainString()
        }.getOrNull()
    }
}
