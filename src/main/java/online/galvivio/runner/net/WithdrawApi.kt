/*
 * Wraps the server's withdrawal endpoints, all reached through ButterApi.postJson and
 * ButterApi.getJson. The order of calls is preflight to preview, then build to get an unsigned
 * transaction, which the caller signs and submits, then report with the resulting signature.
 * history and savedAddresses read lists back. Responses are read with org.json opt* getters, so
 * absent fields become defaults, empty lists or null rather than errors. The object keeps no state
 * beyond the lamport constant.
 */
package online.galvivio.runner.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the server's withdrawal endpoints.
 *
 * `build` returns an unsigned transaction for the caller to sign, and `report`
 * sends the resulting on-chain signature back to the server.
 *
 * Units: LAMPORTS. The withdraw endpoints take amounts in lamports:
 * 1 SOL = LAMPORTS_PER_SOL lamports.
 */
object WithdrawApi {

    /**
     * Converts SOL to lamports: 0.5 SOL is 500_000_000 lamports, and 2 SOL is 2_000_000_000.
     */
    const val LAMPORTS_PER_SOL: Long = 1_000_000_000L

    /**
     * Outcome of a withdraw preflight, as reported by the server.
     *
     * All amounts are lamports.
     */
    data class Preflight(
        val ok: Boolean,
        val verdict: Verdict,
        val canConfirm: Boolean,
        val reasons: List<Reason>,
        val maxWithdrawableLamports: Long?,
        val maxWithdrawableSol: Double?,
        val subtractions: Map<String, Long>,
        val gasReserveLamports: Long?,
        val sourceAddress: String?,
        val sourceLamports: Long?,
        val networkFeeLamports: Long?,
        val rentExemptLamports: Long?,
        val ataRentLamports: Long?,
        val nArmedRules: Int,
        val raw: JSONObject,
    ) {
        /** The amount plus the network fee, if known. */
        fun youPayLamports(amountLamports: Long): Long = amountLamports + (networkFeeLamports ?: 0L)

        /** What the destination receives: the amount itself. */
        fun theyReceiveLamports(amountLamports: Long): Long = amountLamports
    }

    /**
     * UNKNOWN absorbs any verdict string the server sends that is not one of the three known
     * values.
     */
    enum class Verdict {
        OK, WARN, BLOCKED, UNKNOWN;

        companion object {
            /**
             * Trims and lowercases before matching, so " Warn " gives WARN, while null, "" or
             * "error" all give UNKNOWN.
             */
            fun of(s: String?): Verdict = when ((s ?: "").trim().lowercase()) {
                "ok" -> OK
                "warn" -> WARN
                "blocked" -> BLOCKED
                else -> UNKNOWN
            }
        }
    }

    /**
     * Each field comes from optString, so a reason object missing a key carries an empty string
     * there rather than null.
     */
    data class Reason(val code: String, val text: String, val severity: String)

    /** A saved withdrawal destination. */
    data class SavedAddress(val address: String, val label: String?, val chain: String?)

    /**
     * Asks the server what a withdrawal would do, without building it. Pass
     * acknowledge_* to preview as-if-acknowledged.
     */
    fun preflight(
        source: String,
        destination: String,
        amountLamports: Long,
        mint: String? = null,
        acknowledgeOffCurve: Boolean = false,
        acknowledgeBelowGasReserve: Boolean = false,
        chain: String = "solana",
    ): Preflight {
        /**
         * Both acknowledge flags and the chain are sent on every call, even when false or left at
         * the default.
         */
        val body = JSONObject()
            .put("source", source)
            .put("destination", destination)
            .put("amount_lamports", amountLamports)
            .put("chain", chain)
            .put("acknowledge_off_curve", acknowledgeOffCurve)
            .put("acknowledge_below_gas_reserve", acknowledgeBelowGasReserve)
        /**
         * A null or blank mint leaves the key out of the body entirely instead of sending an empty
         * value.
         */
        if (!mint.isNullOrBlank()) body.put("mint", mint)
        /**
         * Whatever JSON the server returns is parsed without checking ok first; refusals show up
         * in the parsed fields.
         */
        return parsePreflight(ButterApi.postJson("/api/v1/account/withdraw/preflight", body))
    }

    /**
     * Nullable amounts use isNull first, because optLong returns 0 for a missing key. That way an
     * absent or JSON-null field becomes null instead of a misleading zero.
     */
    private fun parsePreflight(r: JSONObject): Preflight {
        // A missing reasons array is treated as empty, and entries that are not objects are
        // skipped.
        val reasonsArr = r.optJSONArray("reasons") ?: JSONArray()
        val reasons = ArrayList<Reason>()
        for (i in 0 until reasonsArr.length()) {
            reasonsArr.optJSONObject(i)?.let { o ->
                reasons.add(Reason(o.optString("code"), o.optString("text"), o.optString("severity")))
            }
        }
        // Copies the keys in the order keys() yields them. A value that is not a number is stored
        // as 0 by optLong.
        val subs = LinkedHashMap<String, Long>()
        r.optJSONObject("subtractions")?.let { so ->
            val it = so.keys()
            while (it.hasNext()) { val k = it.next(); subs[k] = so.optLong(k) }
        }
        // If the source object is absent, sourceAddress and sourceLamports are both null. If it is
        // present but lacks lamports, sourceLamports is 0, and the same holds for gas_reserve.
        val src = r.optJSONObject("source")
        return Preflight(
            ok = r.optBoolean("ok"),
            verdict = Verdict.of(r.optString("verdict")),
            canConfirm = r.optBoolean("can_confirm"),
            reasons = reasons,
            maxWithdrawableLamports =
                if (r.isNull("max_withdrawable_lamports")) null else r.optLong("max_withdrawable_lamports"),
            maxWithdrawableSol =
                if (r.isNull("max_withdrawable_sol")) null else r.optDouble("max_withdrawable_sol"),
            subtractions = subs,
            gasReserveLamports = r.optJSONObject("gas_reserve")?.optLong("lamports"),
            sourceAddress = src?.optString("address")?.takeIf { it.isNotBlank() },
            sourceLamports = src?.optLong("lamports"),
            networkFeeLamports =
                if (r.isNull("network_fee_lamports")) null else r.optLong("network_fee_lamports"),
            rentExemptLamports =
                if (r.isNull("rent_exempt_lamports")) null else r.optLong("rent_exempt_lamports"),
            ataRentLamports =
                if (r.isNull("ata_rent_lamports")) null else r.optLong("ata_rent_lamports"),
            nArmedRules = r.optInt("n_armed_rules"),
            raw = r,
        )
    }

    /** Result of building an unsigned withdrawal transaction. */
    data class Built(
        val ok: Boolean,
        val transactionBase64: String?,
        val lastValidBlockHeight: Long?,
        val recentBlockhash: String?,
        val error: String?,
        val detail: String?,
        val raw: JSONObject,
        val evmTransaction: JSONObject? = null,
    )

    /**
     * Build an unsigned withdrawal transaction on the server. Sign and submit
     * it, then call [report] with the signature. Returns ok=false with
     * error/detail when the server refuses.
     */
    fun build(
        source: String,
        destination: String,
        amountLamports: Long,
        mint: String? = null,
        memo: String? = null,
        requestId: String? = null,
        acknowledgeOffCurve: Boolean = false,
        acknowledgeBelowGasReserve: Boolean = false,
        chain: String = "solana",
    ): Built {
        /**
         * The body is built the same way as in preflight, so both requests describe the same
         * withdrawal.
         */
        val body = JSONObject()
            .put("source", source)
            .put("destination", destination)
            .put("amount_lamports", amountLamports)
            .put("chain", chain)
            .put("acknowledge_off_curve", acknowledgeOffCurve)
            .put("acknowledge_below_gas_reserve", acknowledgeBelowGasReserve)
        if (!mint.isNullOrBlank()) body.put("mint", mint)
        /**
         * memo is sent whenever it is non-null, even when empty, unlike mint and requestId, which
         * must be non-blank to be sent.
         */
        if (memo != null) body.put("memo", memo)
        if (!requestId.isNullOrBlank()) body.put("request_id", requestId)
        /**
         * Blank strings map to null. lastValidBlockHeight is read under a camelCase key, and 0 or
         * missing becomes null. evmTransaction comes from the transaction object, if present.
         */
        val r = ButterApi.postJson("/api/v1/account/withdraw/build", body)
        return Built(
            ok = r.optBoolean("ok"),
            transactionBase64 = r.optString("transaction_base64").ifBlank { null },
            lastValidBlockHeight = r.optLong("lastValidBlockHeight").takeIf { it > 0 },
            recentBlockhash = r.optString("recent_blockhash").ifBlank { null },
            error = r.optString("error").ifBlank { null },
            detail = r.optString("detail").ifBlank { null },
            raw = r,
            evmTransaction = r.optJSONObject("transaction"),
        )
    }

    /**
     * Report the signature of a signed-and-submitted withdrawal to the server.
     */
    fun report(signature: String, withdrawalId: Long? = null): JSONObject {
        // withdrawalId is optional; when null, only the signature is sent.
        val body = JSONObject().put("signature", signature)
        if (withdrawalId != null) body.put("withdrawal_id", withdrawalId)
        return ButterApi.postJson("/api/v1/account/withdraw/report", body)
    }

    /**
     * A withdrawal recorded for the account, tagged with its `chain`.
     */
    data class Withdrawal(
        val id: Long?,
        val chain: String,
        val status: String,
        val destination: String,
        val amountLamports: Long?,
        val signature: String?,
        val createdAt: String?,
        val raw: JSONObject,
    ) {
        /** True while the status is built, reported or pending. */
        fun isPending(): Boolean = status.lowercase() in setOf("built", "reported", "pending")
    }

    /**
     * Lists recorded withdrawals, with paging done through the before cursor.
     */
    fun history(limit: Int = 25, before: String? = null): List<Withdrawal> {
        val path = buildString {
            // limit is clamped to between 1 and 100, so 500 requests 100 and 0 requests 1.
            append("/api/v1/account/withdrawals?limit=").append(limit.coerceIn(1, 100))
            // before is appended exactly as given.
            if (!before.isNullOrBlank()) append("&before=").append(before)
        }
        // A response with no withdrawals array yields an empty list.
        val arr = ButterApi.getJson(path).optJSONArray("withdrawals") ?: JSONArray()
        val out = ArrayList<Withdrawal>()
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped. An id or amount that is missing or 0 becomes null,
            // chain falls back to "solana" when absent, and blank signature and created_at become
            // null.
            arr.optJSONObject(i)?.let { o ->
                out.add(
                    Withdrawal(
                        id = o.optLong("id").takeIf { it > 0 },
                        chain = o.optString("chain", "solana"),
                        status = o.optString("status"),
                        destination = o.optString("destination"),
                        amountLamports = o.optLong("amount_lamports").takeIf { it > 0 },
                        signature = o.optString("signature").ifBlank { null },
                        createdAt = o.optString("created_at").ifBlank { null },
                        raw = o,
                    )
                )
            }
        }
        return out
    }

    /**
     * Returns saved destinations, filtered by chain only when one is given.
     */
    fun savedAddresses(chain: String? = null): List<SavedAddress> {
        // A null or blank chain adds no query, so the request is not filtered by chain.
        val path = "/api/v1/account/addresses" + (if (chain.isNullOrBlank()) "" else "?chain=$chain")
        val arr = ButterApi.getJson(path).optJSONArray("addresses") ?: JSONArray()
        val out = ArrayList<SavedAddress>()
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped. A blank label or chain becomes null, while a missing
            // address stays as an empty string.
            arr.optJSONObject(i)?.let { o ->
                out.add(
                    SavedAddress(
                        address = o.optString("address"),
                        label = o.optString("label").ifBlank { null },
                        chain = o.optString("chain").ifBlank { null },
                    )
                )
            }
        }
        return out
    }
}
