package io.lanvira.wallet.walletApi.transactions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * API response holding a page of transactions and the cursor for the next page, if any.
 */

@Serializable
data class TransactionsApiResponse(
    val transactions: List<TransactionApiModel>,
    @SerialName("next_cursor")
    val nextCursor: String? = null
)
