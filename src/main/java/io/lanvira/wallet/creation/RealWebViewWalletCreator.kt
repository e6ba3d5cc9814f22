/*
 * Creates Ethereum and Solana embedded wallets by sending requests through a web view and turning
 * each reply into a Result that holds the new wallet address. Each of the four creation methods
 * first asks WebViewWalletConnector whether a connection is needed. If it is, the method suspends
 * on awaitPrimaryEmbeddedWalletConnected and returns that failure unchanged, so no web view
 * request is made. Otherwise the request goes to WebViewHandler and its IFrameResponse is matched:
 * Success yields the address from the cast reply, and Error is logged and wrapped in
 * EmbeddedWalletException.
 */
package io.lanvira.wallet.creation

import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.ChainType
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.WebViewHandler
import io.lanvira.wallet.webview.WebViewWalletConnector
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealWebViewWalletCreator(
    private val webViewHandler: WebViewHandler,
    private val lanviraLogger: LanviraLogger,
    private val webViewWalletConnector: WebViewWalletConnector,
) : WalletCreator {
    companion object {
        /**
         * Because it is const, this name can be used inside annotations; nothing in this class
         * reads it.
         */
        const val diQualifierName = "WebViewWalletCreator"
    }

    /**
     * existingSolanaWalletAddress may be null, and it is passed to the web view request unchanged.
     */
    override suspend fun createEthereumWallet(
        accessToken: String,
        existingSolanaWalletAddress: String?,
    ): Result<String> {
        if (webViewWalletConnector.requiresConnection()) {
            // exceptionOrNull is null on success, so only a failed connection returns early, and
            // the failure carries the connector's own exception rather than an
            // EmbeddedWalletException.
            webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected().exceptionOrNull()?.let {
                return Result.failure(it)
            }
        }

        return when (val response = webViewHandler.createEthereumWallet(accessToken, existingSolanaWalletAddress)) {
            is IFrameResponse.Success -> {
                // The cast assumes that a Success for this request holds
                // CreateEthereumWalletResponse; any other subtype throws ClassCastException
                // instead of producing a failed Result.
                val createWalletResponse =
                    response.value as LanviraIFrameSuccessResponse.CreateEthereumWalletResponse
                val walletAddress = createWalletResponse.data.address
                lanviraLogger.debug("Newly created Ethereum wallet address: $walletAddress")
                Result.success(walletAddress)
            }

            is IFrameResponse.Error -> {
                val message = response.message
                lanviraLogger.error("Error creating Ethereum wallet: $message")
                // The web view's error text becomes the exception message, so callers see the same
                // text that is logged.
                Result.failure(EmbeddedWalletException(message))
            }
        }
    }

    /**
     * hdWalletIndex and the entropy id and verifier from entropyWalletDetails are forwarded
     * unchanged to createAdditionalWallet.
     */
    override suspend fun createAdditionalEthereumWallet(
        accessToken: String,
        hdWalletIndex: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails,
    ): Result<String> {
        if (webViewWalletConnector.requiresConnection()) {
            webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected().exceptionOrNull()?.let {
                return Result.failure(it)
            }
        }

        // This shares createAdditionalWallet with the Solana variant. Only the chain name string
        // differs.
        return when (
            val response =
                webViewHandler.createAdditionalWallet(
                    accessToken = accessToken,
                    chainType = ChainType.Ethereum.getChainTypeName(),
                    entropyId = entropyWalletDetails.entropyId,
                    entropyIdVerifier = entropyWalletDetails.entropyIdVerifier,
                    hdWalletIndex = hdWalletIndex,
                )
        ) {
            is IFrameResponse.Success -> {
                // Additional-wallet replies for both chains use CreateAdditionalWalletResponse, so
                // the same cast appears in the Solana variant.
                val createWalletResponse =
                    response.value as LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse
                val walletAddress = createWalletResponse.data.address
                lanviraLogger.debug("Newly created ethereum wallet address: $walletAddress")
                Result.success(walletAddress)
            }

            is IFrameResponse.Error -> {
                val message = response.message
                lanviraLogger.error("Error creating additional ethereum wallet: $message")
                Result.failure(EmbeddedWalletException(message))
            }
        }
    }

    override suspend fun createAdditionalSolanaWallet(
        accessToken: String,
        hdWalletIndex: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails,
    ): Result<String> {
        if (webViewWalletConnector.requiresConnection()) {
            webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected().exceptionOrNull()?.let {
                return Result.failure(it)
            }
        }

        // This follows the same flow as createAdditionalEthereumWallet, except that
        // ChainType.Solana maps to the chain name "solana".
        return when (
            val response =
                webViewHandler.createAdditionalWallet(
                    accessToken = accessToken,
                    chainType = ChainType.Solana.getChainTypeName(),
                    entropyId = entropyWalletDetails.entropyId,
                    entropyIdVerifier = entropyWalletDetails.entropyIdVerifier,
                    hdWalletIndex = hdWalletIndex,
                )
        ) {
            is IFrameResponse.Success -> {
                val createWalletResponse =
                    response.value as LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse
                val walletAddress = createWalletResponse.data.address
                // Unlike the other success logs, this one also records the entropy id verifier
                // used for the new wallet.
                lanviraLogger.debug(
                    "Successfully created additional solana wallet with ${entropyWalletDetails.entropyIdVerifier}: $walletAddress",
                )
                Result.success(walletAddress)
            }

            is IFrameResponse.Error -> {
                lanviraLogger.error("Error creating additional solana wallet: ${response.message}")
                Result.failure(EmbeddedWalletException(response.message))
            }
        }
    }

    override suspend fun createSolanaWallet(
        accessToken: String,
        existingEthereumWalletAddress: String?,
    ): Result<String> {
        if (webViewWalletConnector.requiresConnection()) {
            // Only this method logs before waiting for the connection; the wait and early return
            // match the other three methods.
            lanviraLogger.debug("Primary wallet requires connection before creating wallet. Connecting first.")
            webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected().exceptionOrNull()?.let {
                return Result.failure(it)
            }
        }

        return when (val response = webViewHandler.createSolanaWallet(accessToken, existingEthereumWalletAddress)) {
            is IFrameResponse.Success -> {
                val createWalletResponse =
                    response.value as LanviraIFrameSuccessResponse.CreateSolanaWalletResponse
                // Solana replies carry the new address in publicKey, while both Ethereum replies
                // carry it in address.
                val walletAddress = createWalletResponse.data.publicKey
                lanviraLogger.debug("Newly created Solana wallet address: $walletAddress")
                Result.success(walletAddress)
            }

            is IFrameResponse.Error -> {
                val message = response.message
                lanviraLogger.error("Error creating Solana wallet: $message")
                Result.failure(EmbeddedWalletException(message))
            }
        }
    }
}
