package io.lanvira.wallet.walletApi.crud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for creating a wallet owned by the signed-in user.
 */
@Serializable
data class WalletApiCreateRequest(
    @SerialName("chain_type")
    val chainType: String,
)
