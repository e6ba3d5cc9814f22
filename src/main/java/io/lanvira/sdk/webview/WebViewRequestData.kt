package io.lanvira.sdk.webview

import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.migration.DelegateWalletsRequestData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Payloads of the requests RealWebViewHandler posts to the wallet page.

@Serializable
internal data class CreateEthereumWalletRequestData(
    @SerialName("access_token") val accessToken: String,
    @SerialName("solana_address") val existingSolanaWalletAddress: String?,
)

@Serializable
internal data class CreateSolanaWalletRequestData(
    @SerialName("access_token") val accessToken: String,
    @SerialName("ethereum_address") val existingEthereumWalletAddress: String?,
)

@Serializable
internal data class CreateAdditionalWalletRequestData(
    @SerialName("access_token") val accessToken: String,
    @SerialName("chain_type") val chainType: String,
    @SerialName("entropy_id") val entropyId: String,
    @SerialName("entropy_id_verifier") val entropyIdVerifier: String,
    @SerialName("hd_wallet_index") val hdWalletIndex: Int,
)

@Serializable
internal data class ConnectWalletRequestData private constructor(
    @SerialName("access_token") val accessToken: String,
    val wallet: WebViewWalletData,
) {
    constructor(accessToken: String, embeddedWalletDetails: EmbeddedWalletDetails) :
        this(accessToken, embeddedWalletDetails.toWebViewWalletData())
}

@Serializable
internal data class RecoverWalletRequestData(
    @SerialName("access_token") val accessToken: String,
    @SerialName("entropy_id") val entropyId: String,
    @SerialName("entropy_id_verifier") val entropyIdVerifier: String,
)

/**
 * An rpc event: [request] is the chain-specific body, run by the wallet given by its details.
 */
@Serializable
internal data class RpcRequestData<T> private constructor(
    @SerialName("access_token") val accessToken: String,
    val wallet: WebViewWalletData,
    val request: T,
) {
    constructor(accessToken: String, embeddedWalletDetails: EmbeddedWalletDetails, request: T) :
        this(accessToken, embeddedWalletDetails.toWebViewWalletData(), request)
}

/**
 * What the page needs to find a wallet: the entropy it derives from and its index there.
 */
@Serializable
internal data class WebViewWalletData(
    val address: String,
    @SerialName("chain_type") val chainType: String,
    @SerialName("entropy_id") val entropyId: String,
    @SerialName("entropy_id_verifier") val entropyIdVerifier: String,
    @SerialName("hd_wallet_index") val hdWalletIndex: Int,
    val imported: Boolean,
)

private fun EmbeddedWalletDetails.toWebViewWalletData() = WebViewWalletData(
    address = address,
    chainType = chainType,
    entropyId = entropyWalletDetails.entropyId,
    entropyIdVerifier = entropyWalletDetails.entropyIdVerifier,
    hdWalletIndex = hdWalletIndex,
    imported = imported,
)

internal fun EmbeddedWalletDetails.toRootWalletForDelegation() = DelegateWalletsRequestData.RootWallet(
    address = address,
    chainType = chainType,
    imported = imported,
    entropyId = entropyWalletDetails.entropyId,
    entropyIdVerifier = entropyWalletDetails.entropyIdVerifier,
)

internal fun EmbeddedWalletDetails.toDelegatedWallet() = DelegateWalletsRequestData.DelegatedWallet(
    address = address,
    chainType = chainType,
    walletIndex = hdWalletIndex,
)
