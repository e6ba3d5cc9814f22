/*
 * Holds one transaction record decoded from JSON by kotlinx.serialization, with snake_case keys
 * mapped onto Kotlin properties.
 */
package io.lanvira.wallet.walletApi.transactions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if caip2, status, createdAt or walletId is missing, because they have no default;
 * other absent keys become null or false.
 */
@Serializable
data class TransactionApiModel(
    val caip2: String,
    @SerialName("transaction_hash") val transactionHash: String? = null,
    @SerialName("user_operation_hash") val userOperationHash: String? = null,
    val status: String,
    @SerialName("created_at") val createdAt: Long,
    val sponsored: Boolean = false,
    @SerialName("lanvira_transaction_id") val lanviraTransactionId: String? = null,
    @SerialName("wallet_id") val walletId: String,
    val details: TransactionDetailsApiModel? = null,
)
