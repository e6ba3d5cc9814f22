package io.lanvira.wallet.walletApi.crud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for updating a wallet through the wallet API.
 */
@Serializable
data class WalletApiUpdateWalletRequest(
    @SerialName("additional_signers")
    val additionalSigners: List<AdditionalSignerParam>? = null,
)
