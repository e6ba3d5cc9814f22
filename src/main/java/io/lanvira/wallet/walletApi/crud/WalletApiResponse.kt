/*
 * Holds a wallet record from the wallet API, mapping the snake_case JSON keys onto Kotlin
 * properties.
 */
package io.lanvira.wallet.walletApi.crud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * additionalSigners defaults to null, so a response that omits that key still decodes.
 */
@Serializable
data class WalletApiResponse(
    val id: String,
    val address: String,
    @SerialName("chain_type")
    val chainType: String,
    @SerialName("additional_signers")
    val additionalSigners: List<AdditionalSignerResponse>? = null,
)
