/*
 * Forwards Solana signing requests for one embedded wallet to the embedded wallet manager's RPC
 * calls. Each request is logged, then passed with the wallet details fixed at construction. Only
 * the signature or signed transaction is kept from a successful response, and a failed Result
 * passes through unchanged. The String overload Base64-decodes its input and then follows the same
 * path as the byte overload.
 */
package io.lanvira.wallet.solana

import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletManager
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import me.tatarka.inject.annotations.Assisted
import me.tatarka.inject.annotations.Inject

/**
 * Real implementation of [EmbeddedSolanaWalletProvider].
 *
 * @property embeddedWalletManager Manager for embedded wallet operations.
 * @property lanviraLogger Logger for internal operations.
 */
@Inject
class RealEmbeddedSolanaWalletProvider(
    @Assisted private val embeddedWalletDetails: EmbeddedWalletDetails,
    private val embeddedWalletManager: EmbeddedWalletManager,
    private val lanviraLogger: LanviraLogger,
) : EmbeddedSolanaWalletProvider {

    /**
     * Sends the raw bytes unchanged and returns the signature field of the RPC result.
     */
    override suspend fun signMessage(message: ByteArray): Result<String> {
        lanviraLogger.internal(
            "Solana sign message request! message size: ${message.size} bytes"
        )
        return embeddedWalletManager
            .solanaSignMessageRpc(
                embeddedWallet = embeddedWalletDetails,
                message = message
            )
            .map { it.signature }
    }

    @OptIn(ExperimentalEncodingApi::class)
    override suspend fun signMessage(message: String): Result<String> {
        lanviraLogger.internal(
            "Solana sign message request! message: $message"
        )
        // Base64.decode throws IllegalArgumentException on malformed input, so that error is
        // thrown to the caller rather than returned as a failed Result.
        val messageBytes = Base64.decode(message)

        return embeddedWalletManager
            .solanaSignMessageRpc(
                embeddedWallet = embeddedWalletDetails,
                message = messageBytes
            )
            .map { it.signature }
    }

    /**
     * Returns the signedTransaction field, not a signature, so callers receive the signed
     * transaction from the RPC response.
     */
    override suspend fun signTransaction(transaction: ByteArray): Result<String> {
        lanviraLogger.internal(
            "Solana sign transaction request! transaction size: ${transaction.size} bytes"
        )
        return embeddedWalletManager
            .solanaSignTransactionRpc(
                embeddedWallet = embeddedWalletDetails,
                transaction = transaction
            )
            .map { it.signedTransaction }
    }

    override suspend fun signAndSendTransaction(
        transaction: ByteArray,
        cluster: SolanaCluster,
        rpcUrl: String,
        sendOptions: SendOptions,
    ): Result<String> {
        lanviraLogger.internal(
            "Solana sign and send transaction request! " +
                    "transaction size: ${transaction.size} bytes, cluster: $cluster"
        )
        // The cluster, rpcUrl and sendOptions are passed through as given, and only the signature
        // from the response is returned.
        return embeddedWalletManager
            .solanaSignAndSendTransactionRpc(
                embeddedWallet = embeddedWalletDetails,
                transaction = transaction,
                cluster = cluster,
                rpcUrl = rpcUrl,
                sendOptions = sendOptions,
            )
            .map { it.signature }
    }
}
