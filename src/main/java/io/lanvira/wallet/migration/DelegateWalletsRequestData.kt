package io.lanvira.wallet.migration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Asks the web view to delegate [delegatedWallets], all derived from [rootWallet]'s entropy, to
 * the server.
 */
@Serializable
data class DelegateWalletsRequestData(
    @SerialName("access_token") val accessToken: String,
    @SerialName("root_wallet") val rootWallet: RootWallet,
    @SerialName("delegated_wallets") val delegatedWallets: List<DelegatedWallet>,
) {
    @Serializable
    data class RootWallet(
        val address: String,
        @SerialName("chain_type") val chainType: String,
        val imported: Boolean,
        @SerialName("entropy_id") val entropyId: String,
        @SerialName("entropy_id_verifier") val entropyIdVerifier: String,
    )

    @Serializable
    data class DelegatedWallet(
        val address: String,
        @SerialName("chain_type") val chainType: String,
        @SerialName("wallet_index") val walletIndex: Int,
    )
}
