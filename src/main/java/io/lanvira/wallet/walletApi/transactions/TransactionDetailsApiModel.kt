/*
 * Holds one transaction's details as decoded from JSON, mapping snake_case wire names onto Kotlin
 * properties. The two user-id fields default to null when the key is absent.
 */
package io.lanvira.wallet.walletApi.transactions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The type field stays as raw text here and is turned into a TransactionType only in
 * toTransactionDetails.
 */
@Serializable
data class TransactionDetailsApiModel(
    val type: String,
    val sender: String,
    @SerialName("sender_lanvira_user_id") val senderLanviraUserId: String? = null,
    val recipient: String,
    @SerialName("recipient_lanvira_user_id") val recipientLanviraUserId: String? = null,
    val chain: String,
    val asset: String,
    @SerialName("raw_value") val rawValue: String,
    @SerialName("raw_value_decimals") val rawValueDecimals: Int,
    @SerialName("display_values") val displayValues: Map<String, String>,
)
