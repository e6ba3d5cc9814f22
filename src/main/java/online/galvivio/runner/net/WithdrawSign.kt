/*
 * Moves funds out of a wallet that this app signs for. There are two variants: a Solana one that
 * takes lamports and an EVM one on the Robinhood chain that takes wei. Each checks its inputs and
 * that the session's embedded signer address matches the source, then has WithdrawApi build an
 * unsigned transaction. It signs that transaction on the device, posts the signed bytes to a
 * server relay through ButterApi, then reports the resulting signature with the withdrawal id.
 * Each step up to the relay returns an Outcome with ok false and a short reason instead of
 * throwing; only a failed final report is merely logged.
 */
package online.galvivio.runner.net

import android.util.Base64
import android.util.Log
import io.lanvira.wallet.ethereum.EmbeddedEthereumWallet
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.solana.EmbeddedSolanaWallet
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The withdrawal path: BUILD the leg (WithdrawApi) → SIGN it (the same Lanvira
 * wallet that holds the funds; the server only builds + relays) → REPORT
 * the signature to the server.
 */
object WithdrawSign {
    private const val TAG = "WithdrawSign"

    /**
     * On success, signature and possibly withdrawalId are set; every failure sets only why.
     */
    data class Outcome(
        val ok: Boolean,
        val signature: String? = null,
        val withdrawalId: Long? = null,
        val why: String? = null,
    )

    /** `source` is the stash wallet whose funds we're moving; we must hold its signer. */
    suspend fun run(
        source: String,
        destination: String,
        lamports: Long,
    ): Outcome = withContext(Dispatchers.IO) {
        /**
         * Blank sources and non-positive amounts are rejected before any wallet or network call,
         * so a zero amount never reaches the server.
         */
        if (source.isBlank()) return@withContext Outcome(false, why = "No Solana wallet to sign from")
        if (lamports <= 0) return@withContext Outcome(false, why = "Nothing to send")
        /**
         * Whether solanaWallet() throws or yields null, the user gets the same sign-in message.
         */
        val sw = runCatching { LanviraSession.solanaWallet() }.getOrNull()
            ?: return@withContext Outcome(
                false,
                why = "SIGN IN NATIVELY TO WITHDRAW — the delegated signer cannot",
            )
        /**
         * Addresses are compared case-insensitively; the message shows only the first four
         * characters of each.
         */
        if (!sw.address.equals(source, ignoreCase = true)) {
            return@withContext Outcome(
                false,
                why = "Signer ${sw.address.take(4)}… is not the stash ${source.take(4)}…",
            )
        }

        // 1. BUILD
        val b = try {
            WithdrawApi.build(
                source = source,
                destination = destination,
                amountLamports = lamports,
                requestId = "wd-${UUID.randomUUID().toString().take(12)}",
            )
        } catch (e: ApiException) {
            return@withContext Outcome(false, why = serverWhy(e))
        } catch (e: Exception) {
            return@withContext Outcome(false, why = e.message?.take(140) ?: "BUILD FAILED")
        }
        /**
         * A build marked ok but lacking a transaction still fails; detail is preferred over error.
         */
        if (!b.ok || b.transactionBase64.isNullOrBlank()) {
            return@withContext Outcome(false, why = (b.detail ?: b.error ?: "BUILD FAILED").take(160))
        }
        /**
         * optLong gives 0 when the id is absent, and takeIf maps that to null so report receives
         * null rather than 0.
         */
        val wdId = b.raw.optJSONObject("withdrawal")?.optLong("id")?.takeIf { it > 0 }

        // 2. SIGN on-device
        val signed = sw.provider.signTransaction(Base64.decode(b.transactionBase64, Base64.DEFAULT))
            .getOrElse { e ->
                Log.w(TAG, "sign failed: ${e.message}")
                return@withContext Outcome(false, why = "SIGNING REFUSED — ${e.message?.take(100) ?: "no signature"}")
            }

        // 3. SEND through the server's relay
        val sent = try {
            ButterApi.postJson(
                "/api/v1/solana/send-raw",
                JSONObject().put("transaction_base64", signed),
            )
        } catch (e: ApiException) {
            return@withContext Outcome(false, why = serverWhy(e))
        } catch (e: Exception) {
            return@withContext Outcome(false, why = e.message?.take(140) ?: "SEND FAILED")
        }
        /**
         * Success needs both ok true and a non-blank signature.
         */
        val sig = if (sent.optBoolean("ok")) sent.optString("signature").ifBlank { null } else null
        if (sig == null) {
            // Only expired_not_sent gets a tailored message; otherwise error and detail are
            // joined, e.g. error "rpc_error" with empty detail gives "rpc_error " with a trailing
            // space.
            val why = if (sent.optString("error") == "expired_not_sent")
                "EXPIRED BEFORE SENDING — nothing left the stash. Try again."
            else
                "${sent.optString("error").ifBlank { "SEND FAILED" }} ${sent.optString("detail")}".take(160)
            return@withContext Outcome(false, why = why)
        }

        // 4. REPORT the signature; a failed report is only logged.
        runCatching { WithdrawApi.report(sig, wdId) }
            .onFailure { Log.w(TAG, "report failed: ${it.message}") }
        Log.i(TAG, "sent sig=${sig.take(12)}… wd=$wdId lamports=$lamports")
        Outcome(true, signature = sig, withdrawalId = wdId)
    }

    /**
     * Same rails on the Robinhood network: the server builds the leg's EVM
     * transaction WITHOUT signing; this app signs it with the EMBEDDED ETH
     * wallet that holds the funds; the SERVER relays the raw bytes; then the
     * signature is REPORTED.
     */
    suspend fun runEvm(
        source: String,
        destination: String,
        wei: Long,
    ): Outcome = withContext(Dispatchers.IO) {
        if (source.isBlank()) return@withContext Outcome(false, why = "No Robinhood wallet to sign from")
        if (wei <= 0) return@withContext Outcome(false, why = "Nothing to send")
        val ew = runCatching { LanviraSession.ethereumWallet() }.getOrNull()
            ?: return@withContext Outcome(
                false,
                why = "SIGN IN NATIVELY TO WITHDRAW — the delegated signer cannot",
            )
        if (!ew.address.equals(source, ignoreCase = true)) {
            return@withContext Outcome(
                false,
                why = "Signer ${ew.address.take(6)}… is not the stash ${source.take(6)}…",
            )
        }

        // 1. BUILD (no sign, no send); without an EVM transaction it fails
        // before any signature is asked for.
        val b = try {
            // The wei amount travels in the amountLamports parameter; chain = "robinhood" selects
            // the EVM build.
            WithdrawApi.build(
                source = source,
                destination = destination,
                amountLamports = wei,
                requestId = "wd-${UUID.randomUUID().toString().take(12)}",
                chain = "robinhood",
            )
        } catch (e: ApiException) {
            return@withContext Outcome(false, why = serverWhy(e))
        } catch (e: Exception) {
            return@withContext Outcome(false, why = e.message?.take(140) ?: "BUILD FAILED")
        }
        val tx = b.evmTransaction
        if (!b.ok || tx == null) {
            // The first preflight reason text, when present, outranks detail and error.
            val reason = b.raw.optJSONObject("preflight")?.optJSONArray("reasons")
                ?.optJSONObject(0)?.optString("text")
            return@withContext Outcome(false, why = (reason ?: b.detail ?: b.error ?: "BUILD FAILED").take(160))
        }
        val wdId = b.raw.optJSONObject("withdrawal")?.optLong("id")?.takeIf { it > 0 }

        // 2. SIGN on-device via the provider's `eth_signTransaction`
        // (returns the raw signed tx; the server broadcasts it).
        val signed = ew.provider.request(
            EthereumRpcRequest("eth_signTransaction", listOf(tx.toString())),
        ).getOrElse { e ->
            Log.w(TAG, "evm sign failed: ${e.message}")
            return@withContext Outcome(false, why = "SIGNING REFUSED — ${e.message?.take(100) ?: "no signature"}")
        }.data

        // 3. SEND through the server's relay
        val sent = try {
            ButterApi.postJson(
                "/api/v1/evm/send-raw",
                JSONObject().put("raw_transaction", signed),
            )
        } catch (e: ApiException) {
            return@withContext Outcome(false, why = serverWhy(e))
        } catch (e: Exception) {
            return@withContext Outcome(false, why = e.message?.take(140) ?: "SEND FAILED")
        }
        // On this path the relay's "signature" field holds the transaction hash.
        val hash = if (sent.optBoolean("ok")) sent.optString("signature").ifBlank { null } else null
        if (hash == null) {
            // Unlike the Solana path, no error code gets its own message here.
            val why = "${sent.optString("error").ifBlank { "SEND FAILED" }} ${sent.optString("detail")}".take(160)
            return@withContext Outcome(false, why = why)
        }

        // 4. REPORT, as in the Solana leg; a failed report is only logged.
        runCatching { WithdrawApi.report(hash, wdId) }
            .onFailure { Log.w(TAG, "report failed: ${it.message}") }
        Log.i(TAG, "evm sent hash=${hash.take(12)}… wd=$wdId wei=$wei")
        Outcome(true, signature = hash, withdrawalId = wdId)
    }

    /**
     * Takes the text after the first ": " (or the whole message), parses it as JSON, then prefers
     * detail, then error, then the raw message, then "HTTP code". For example, "400:
     * {\"detail\":\"limit\"}" yields "limit". Results are capped at 160 characters.
     */
    private fun serverWhy(e: ApiException): String {
        val body = e.message ?: ""
        val json = runCatching { JSONObject(body.substringAfter(": ", body)) }.getOrNull()
        return (json?.optString("detail")?.ifBlank { null }
            ?: json?.optString("error")?.ifBlank { null }
            ?: body.ifBlank { "HTTP ${e.code}" }).take(160)
    }
}
