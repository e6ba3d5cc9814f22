package online.galvivio.runner.net

import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLEncoder

import online.galvivio.runner.data.LocalRuns
import online.galvivio.runner.data.Outcome
import online.galvivio.runner.data.Run

/** Real-wallet bail/exit execution.

 *  Closing a position has to SELL the actual tokens — not deprecate the record.
 *
 *  We sell the real wallet balance when it can be read, else the server ledger qty, else the
 *  run's token_qty. If none is available there IS nothing worth selling. Success requires a
 *  tx signature and a landed ledger status; otherwise the run stays open and the exact failure is shown.
 */
object BailExec {

    /** Read the user's Solana address from /account/me. */
    fun solanaAddress(): String? {
        val a = runCatching { ButterApi.getJson("/api/v1/account/me") }.getOrNull() ?: return null
        val acct = a.optJSONObject("account")
        acct?.optJSONArray("wallets")?.let { arr ->
            for (i in 0 until arr.length()) {
                val w = arr.optJSONObject(i) ?: continue
                val addr = w.optString("address").trim()
                // Addresses starting with "0x" belong to robinhood and are skipped. A wallet is
                // accepted by its chain label or by an address of at least 32 characters.
                if (addr.isBlank() || addr.startsWith("0x")) continue
                val chain = w.optString("chain").ifBlank { w.optString("chain_type") }
                if (chain.contains("solana", ignoreCase = true) || addr.length >= 32) return addr
            }
        }
        // This second pass reads wallets listed at the top level of the response when the account
        // object has none.
        a.optJSONArray("wallets")?.let { arr ->
            for (i in 0 until arr.length()) {
                val w = arr.optJSONObject(i) ?: continue
                val addr = w.optString("address").trim()
                if (addr.isNotBlank() && !addr.startsWith("0x") && addr.length >= 32) return addr
            }
        }
        return null
    }

    fun robinhoodAddress(): String? {
        val a = runCatching { ButterApi.getJson("/api/v1/account/me") }.getOrNull() ?: return null
        a.optJSONObject("account")?.optJSONArray("wallets")?.let { arr ->
            for (i in 0 until arr.length()) {
                val w = arr.optJSONObject(i) ?: continue
                val addr = w.optString("address").trim()
                if (addr.startsWith("0x")) return addr
            }
        }
        return null
    }

    /** Size of a sell, read from the wallet, the ledger or the run. */
    data class SellSize(
        val uiAmount: Double?,
        val raw: String?,
        val decimals: Int,
        val source: String,   // "wallet_raw" | "wallet_ui" | "ledger_qty" | "run_token_qty"
    )

    /** Read on-chain balance from api (returns ui + raw + decimals). */
    fun walletTokenBalance(mint: String, address: String, chain: String = "solana"): SellSize? {
        // Chain rides the query string.
        val path = "/api/v1/wallet/token_balance?address=${URLEncoder.encode(address, "UTF-8")}" +
            "&mint=${URLEncoder.encode(mint, "UTF-8")}&chain=$chain"
        val j = ButterApi.getJson(path)
        /**
         * A missing "ok" field counts as success; only an explicit false returns null.
         */
        if (!j.optBoolean("ok", true)) return null
        /**
         * Decimals are clamped to 0..18, the same range quantizeUi uses.
         */
        val dec = j.optInt("decimals", if (chain == "robinhood") 18 else 6).coerceIn(0, 18)
        val raw = j.optString("amount_raw").ifBlank { j.optString("raw") }
        val ui = j.optDouble("ui_amount", Double.NaN).takeUnless { it.isNaN() }
            ?: j.optDouble("ui", Double.NaN).takeUnless { it.isNaN() }
        /**
         * The raw amount wins when present. A raw "0" counts as empty and falls through to the UI
         * amount, so an empty wallet returns null.
         */
        if (raw.isNotBlank() && raw != "0") return SellSize(ui, raw, dec, "wallet_raw")
        if (ui != null && ui > 0) return SellSize(ui, null, dec, "wallet_ui")
        return null
    }

    fun ledgerQty(mint: String, chain: String = "solana"): Double? {
        if (mint.isNullOrBlank() || !ButterApi.hasLanviraToken()) return null
        val pos = ActionTrade.position(mint, chain).optJSONObject("position") ?: return null
        val q = pos.optDouble("qty", Double.NaN)
        return if (!q.isNaN() && q > 0) q else null
    }

    /** Quantize a UI token amount down to the token's decimals for a JSON token_amount sell. */
    fun quantizeUi(amount: Double, decimals: Int): String {
        val scale = decimals.coerceIn(0, 18)
        // Rounding down means the sell never asks for more than is held. For example, 1.23456789
        // at 6 decimals gives "1.234567", and 2.500000 is trimmed to "2.5".
        return BigDecimal.valueOf(amount).setScale(scale, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
    }

    private fun resolveChain(run: Run, override: String?): String {
        // A blank override falls back to the run's chain. A mint starting with "0x" picks
        // robinhood whatever the chain says.
        val c = override?.ifBlank { run.chain } ?: run.chain
        val isRh = c.equals("robinhood", true) || c.equals("rh", true) ||
            run.mint.trim().startsWith("0x")
        return if (isRh) "robinhood" else "solana"
    }

    /** Balance first, then ledger qty, then run.tokenQty. Throws if there is nothing to sell. */
    fun sellSizeFor(run: Run, chain: String = "solana"): SellSize {
        val mint = run.mint.trim()
        check(mint.isNotBlank()) { "No mint on this run — cannot sell" }
        val c = resolveChain(run, chain)
        val owner = if (c == "robinhood") robinhoodAddress() else solanaAddress()
        if (!owner.isNullOrBlank()) {
            // A failed wallet read is swallowed so the ledger and then the run quantity are still
            // tried.
            runCatching { walletTokenBalance(mint, owner, c) }.getOrNull()?.let { return it }
        }
        val ledger = ledgerQty(mint, c)
        // These decimals are only a default for ledger and run sizes, because no balance response
        // supplied them.
        val decimals = if (c == "robinhood") 18 else 6
        if (ledger != null) return SellSize(ledger, null, decimals, "ledger_qty")
        run.tokenQty?.takeIf { it > 0 }?.let { return SellSize(it, null, decimals, "run_token_qty") }
        error("No token balance to sell — wallet/ledger empty or unread")
    }

    /** Does the wallet (or ledger) still hold this mint? */
    fun remainingHeld(mint: String, chain: String = "solana"): Boolean {
        val c = if (chain.equals("robinhood", true) || mint.startsWith("0x")) "robinhood" else "solana"
        val owner = if (c == "robinhood") robinhoodAddress() else solanaAddress()
        if (!owner.isNullOrBlank()) {
            // If the balance can't be read, the position is treated as still held, so a failed
            // read never reports it as gone.
            val b = runCatching { walletTokenBalance(mint, owner, c) }.getOrNull() ?: return true  // unknown → assume still held
            val raw = b.raw
            if (!raw.isNullOrBlank() && raw != "0") return true
            if ((b.uiAmount ?: 0.0) > 0.0) return true
            return false
        }
        // With no wallet address, holding depends on the ledger alone; a missing quantity counts
        // as not held.
        return (ledgerQty(mint, c) ?: 0.0) > 0.0
    }

    data class Result(val ok: Boolean, val why: String? = null, val signature: String? = null, val fillId: Long? = null)

    /** Sell the position's actual tokens. The run row stays open until this confirms a real tx. */
    fun executeSell(run: Run, chain: String? = null): Result {
        val mint = run.mint.trim()
        if (mint.isBlank()) return Result(false, "No mint on this run — cannot sell")
        if (!ButterApi.hasLanviraToken()) return Result(false, "Not signed in — cannot sell")
        val c = resolveChain(run, chain)
        return try {
            val size = sellSizeFor(run, c)   // wallet → ledger → run — real tokens only
            val body = org.json.JSONObject()
                .put("mint", mint)
                .put("side", "sell")
                .put("chain", c)
                .put("fee_schedule", "runner")
                .put("mode", "runner")
                .put("slippage_pct", 25.0)
                .put("token_decimals", size.decimals)
            // Raw amount from token_balance is preferred; the UI amount is used only when raw is unknown.
            if (!size.raw.isNullOrBlank()) {
                body.put("token_amount_raw", size.raw)
            } else {
                val ui = size.uiAmount ?: error("empty sell size")
                body.put("token_amount", quantizeUi(ui, size.decimals).toDouble())
            }
            val r = ActionTrade.execute(body)
            val sig = r.signature?.trim().orEmpty()
            when {
                // A reverted sell can still come back with ok set, so this is checked before the
                // ok test so that the failure keeps its signature.
                r.ok && r.ledgerStatus == "failed" -> Result(
                    false,
                    "Sell reverted on chain" + (r.why?.let { " — $it" } ?: ""),
                    sig, null,
                )
                !r.ok -> Result(false, r.why ?: FillFailClassifier.displayReason(r.raw.toString()) ?: "Sell failed")
                // With no signature there is no transaction, so the run stays open.
                sig.isEmpty() -> Result(false, "Sell returned ok but no signature — still holding")
                // Pending statuses are not ok, but they carry the signature and fill id so the
                // caller can follow the sell.
                r.ledgerStatus == "unpriced" || r.ledgerStatus == "submitted" ->
                    Result(false, "Sell sent ($sig) — confirming; the run closes when it prices", sig, r.fillId)
                r.ledgerStatus == "landed" -> Result(true, fillId = r.fillId, signature = sig)
                else -> Result(false, "Sell sent ($sig) — confirming; the run closes when it lands", sig, r.fillId)
            }
        } catch (t: ApiException) {
            val why = FillFailClassifier.displayReason(t.body) ?: t.message ?: "Sell HTTP ${t.code}"
            Result(false, why)
        } catch (t: Exception) {
            // The message is cut to 160 characters for display.
            Result(false, t.message?.take(160) ?: "Sell failed")
        }
    }

    /** Sell the tokens, then drop the run from local state only when it actually sold. */
    fun closeAfterSell(run: Run, outcome: Outcome, chain: String? = null): Result {
        val r = executeSell(run, chain)
        // The run is removed only when the sell has landed with a signature; every other result
        // leaves it open.
        if (r.ok) LocalRuns.remove(run.id, outcome)
        return r
    }
}
