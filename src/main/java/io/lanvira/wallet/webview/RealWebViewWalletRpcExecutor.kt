/*
 * Routes embedded-wallet RPC calls through a WebView. Each method first waits for the primary
 * embedded wallet to report itself connected through WebViewWalletConnector. It then passes the
 * request to WebViewHandler along with the access token taken from that connection state. Solana
 * transaction signing is built on message signing: the helper pulls the message bytes out of the
 * transaction, the wallet signs those bytes, and the helper splices the signature back into the
 * original transaction. Sign-and-send reuses that path and then broadcasts the result through
 * SolanaRpcClient.
 */
package io.lanvira.wallet.webview

import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.rpc.WalletRpcExecutor
import io.lanvira.wallet.solana.SendOptions
import io.lanvira.wallet.solana.SolanaCluster
import io.lanvira.wallet.solana.SolanaRpcClient
import io.lanvira.wallet.solana.SolanaSignAndSendTransactionResponse
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse
import io.lanvira.wallet.solana.SolanaTransactionHelper
import kotlin.io.encoding.Base64
import me.tatarka.inject.annotations.Inject

/**
 * Implements WalletRpcExecutor on top of the WebView bridge. All collaborators are supplied by
 * constructor injection.
 */
@Inject
internal class RealWebViewWalletRpcExecutor(
    private val webViewWalletConnector: WebViewWalletConnector,
    private val webViewHandler: WebViewHandler,
    private val lanviraLogger: LanviraLogger,
    private val solanaTransactionHelper: SolanaTransactionHelper,
    private val solanaRpcClient: SolanaRpcClient
) : WalletRpcExecutor {
    companion object {
        /**
         * Being a const val, this string is a compile-time constant, so it can be used inside
         * annotation arguments.
         */
        const val diQualifierName = "RealWebViewWalletRPCExecutor"
    }

    override suspend fun performEthRpc(
        request: EthereumRpcRequest,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String
    ): Result<EthereumRpcResponse> {
        // The non-local return hands the connector's failure back unchanged, before anything is
        // sent to the WebView.
        val state = webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected().getOrElse {
            return Result.failure(it)
        }

        val iframeResponse =
            webViewHandler.ethereumRpc(
                state.accessToken,
                embeddedWalletDetails = embeddedWalletDetails,
                request
            )

        return when (iframeResponse) {
            is IFrameResponse.Success -> {
                // A Success is expected to carry a WalletRpcResponse whose response data is a
                // String. If it does not, these casts throw instead of producing a failed Result.
                val data =
                    iframeResponse.value as LanviraIFrameSuccessResponse.WalletRpcResponse
                lanviraLogger.info("Wallet RPC response: ${data.data}")
                val response = EthereumRpcResponse(
                    data.data.response.method,
                    data.data.response.data as String
                )
                Result.success(response)
            }

            is IFrameResponse.Error -> {
                // The iframe's error text becomes the message of the EmbeddedWalletException, so
                // callers see the same text that is logged.
                val errorMessage = iframeResponse.message
                lanviraLogger.error("Error sending rpc request: $errorMessage")
                Result.failure(
                    EmbeddedWalletException(errorMessage)
                )
            }
        }
    }

    override suspend fun performSolanaSignMessageRpc(
        message: ByteArray,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String
    ): Result<SolanaSignMessageResponse> {
        // An empty message is rejected before waiting on the connection, so it never costs a
        // WebView round trip.
        if (message.isEmpty()) {
            return Result.failure(EmbeddedWalletException("Solana signMessage requires a non-empty message"))
        }

        val state = webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected().getOrElse {
            return Result.failure(it)
        }

        val response = webViewHandler.solanaSignMessageRpc(
            state.accessToken,
            embeddedWalletDetails = embeddedWalletDetails,
            message = message
        )

        // The callbacks only log. The handler's Result is returned as it is, with no wrapping or
        // mapping.
        response.onSuccess { data ->
            lanviraLogger.info("Solana sign message RPC response: ${data.signature})")
        }.onFailure { error ->
            lanviraLogger.error("Error sending Solana sign message RPC request: ${error.message}")
        }

        return response
    }

    override suspend fun performSolanaSignTransactionRpc(
        transaction: ByteArray,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String
    ): Result<SolanaSignTransactionResponse> {

        // No dedicated transaction-signing call is made. Only the message portion of the
        // transaction is signed, through the signMessage RPC.
        lanviraLogger.info("On-device wallet signTransaction - using signMessage workaround")

        val state = webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected().getOrElse {
            return Result.failure(it)
        }

        val effectiveTransaction = transaction

        // The early returns inside this block leave directly with their own failures. Only thrown
        // exceptions, for example from Base64.decode on a malformed signature, reach the catch
        // block.
        return try {
            // Unlike signMessage, this emptiness check runs after the connection wait has
            // completed.
            if (effectiveTransaction.isEmpty()) {
                return Result.failure(EmbeddedWalletException("Invalid transaction: empty transaction data"))
            }

            // Parse transaction to extract message bytes using helper
            val messageBytes = solanaTransactionHelper.parseTransaction(effectiveTransaction).getOrElse {
                return Result.failure(it)
            }

            // Logs the byte count of the extracted message, which is the exact payload the wallet
            // will sign.
            lanviraLogger.info("Signing transaction message (${messageBytes.size} bytes) with signMessage RPC")

            // Send message to wallet for signing via signMessage
            val signMessageResult = webViewHandler.solanaSignMessageRpc(
                state.accessToken,
                embeddedWalletDetails = embeddedWalletDetails,
                message = messageBytes
            )

            // A signing failure from the wallet is returned unchanged, so nothing is rebuilt.
            val signMessageResponse = signMessageResult.getOrElse {
                return Result.failure(it)
            }

            // Decode the base64 signature from the response
            val signatureBytes = Base64.decode(signMessageResponse.signature)

            // Parse the transaction again for rebuilding
            val parsedTransaction = solanaTransactionHelper.parseTransaction(effectiveTransaction).getOrElse {
                // The same parse as above runs a second time. Its result goes to
                // buildSignedTransaction together with the original bytes and the decoded
                // signature.
                return Result.failure(it)
            }

            // Rebuild transaction using helper
            val signedTransactionBytes = solanaTransactionHelper.buildSignedTransaction(
                signatureBytes = signatureBytes,
                parsedTransaction = parsedTransaction,
                originalTransactionBytes = effectiveTransaction
            ).getOrElse {
                return Result.failure(it)
            }

            // Base64 encode the fully signed transaction
            val signedTransactionBase64 = Base64.encode(signedTransactionBytes)

            // The signed bytes are Base64-encoded, so the response carries text rather than raw
            // bytes.
            lanviraLogger.info("Successfully built signed transaction (${signedTransactionBytes.size} bytes)")

            Result.success(SolanaSignTransactionResponse(signedTransaction = signedTransactionBase64))
        } catch (e: Exception) {
            // Any exception is reported as an EmbeddedWalletException, with the original message
            // kept in the text.
            lanviraLogger.error("Unexpected error in signTransaction: ${e.message}")
            Result.failure(EmbeddedWalletException("Failed to process transaction: ${e.message}"))
        }
    }

    override suspend fun performSolanaSignAndSendTransactionRpc(
        transaction: ByteArray,
        cluster: SolanaCluster,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
        rpcUrl: String,
        sendOptions: SendOptions
    ): Result<SolanaSignAndSendTransactionResponse> {

        // A signing failure returns here before anything is broadcast, so an unsigned transaction
        // is never sent.
        val signTransactionResponse = performSolanaSignTransactionRpc(
            transaction,
            embeddedWalletDetails,
            accessToken
        ).getOrElse {
            return Result.failure(it)
        }

        lanviraLogger.info("Broadcasting signed transaction to cluster: $cluster")

        // map changes only the success value; an RPC failure passes through untouched. The
        // with(SolanaCluster) block brings the caip2 extension into scope, which derives chainId
        // from the cluster that the transaction was sent to.
        return solanaRpcClient.sendTransaction(
            signedTransaction = signTransactionResponse.signedTransaction,
            cluster = cluster,
            rpcUrl = rpcUrl,
            sendOptions = sendOptions
        ).map { signature ->
            SolanaSignAndSendTransactionResponse(signature = signature, chainId = with(SolanaCluster) { cluster.caip2() })
        }
    }
}
