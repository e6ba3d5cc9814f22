package io.lanvira.wallet.webview

import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse

/**
 * The hidden web view that holds the on-device wallets, and the requests it answers.
 */
interface WebViewHandler {
    val isWebViewInitialized: Boolean

    suspend fun ensureWebViewLoaded()

    suspend fun createEthereumWallet(
        accessToken: String,
        existingSolanaWalletAddress: String?
    ): IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse>

    suspend fun createAdditionalWallet(
        accessToken: String,
        chainType: String,
        entropyId: String,
        entropyIdVerifier: String,
        hdWalletIndex: Int
    ): IFrameResponse<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse>

    suspend fun createSolanaWallet(
        accessToken: String,
        existingEthereumWalletAddress: String?
    ): IFrameResponse<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse>

    suspend fun connectWallet(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails
    ): IFrameResponse<LanviraIFrameSuccessResponse.ConnectWalletResponse>

    suspend fun recoverWallet(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails
    ): IFrameResponse<LanviraIFrameSuccessResponse.RecoverWalletResponse>

    suspend fun ethereumRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        request: EthereumRpcRequest
    ): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<String>>

    suspend fun solanaSignMessageRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        message: ByteArray
    ): Result<SolanaSignMessageResponse>

    suspend fun solanaSignTransactionRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        transaction: ByteArray
    ): Result<SolanaSignTransactionResponse>

    suspend fun signWithUserSigner(
        accessToken: String,
        message: ByteArray
    ): IFrameResponse<LanviraIFrameSuccessResponse.UserSignerSignResponse>

    suspend fun setMfaToken(data: MfaSetTokenRequestData): IFrameResponse<LanviraIFrameSuccessResponse.SetMfaTokenResponse>

    suspend fun clearMfa(data: ClearMfaRequestData): IFrameResponse<LanviraIFrameSuccessResponse.ClearMfaResponse>

    suspend fun delegateWallets(
        accessToken: String,
        rootWalletDetails: EmbeddedWalletDetails,
        delegatedWalletsDetails: List<EmbeddedWalletDetails>
    ): IFrameResponse<LanviraIFrameSuccessResponse.DelegateWalletsResponse>
}
