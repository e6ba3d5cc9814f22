/*
 * Converts decoded API models into domain transaction types. A response page maps each of its
 * transactions, and each transaction maps its status and its optional details. The details then
 * map their type. Status and type strings go through exact when-lookups that fall back to Unknown
 * instead of throwing.
 */
package io.lanvira.wallet.walletApi.transactions

import io.lanvira.wallet.transactions.Transaction
import io.lanvira.wallet.transactions.TransactionDetails
import io.lanvira.wallet.transactions.TransactionStatus
import io.lanvira.wallet.transactions.TransactionType
import io.lanvira.wallet.transactions.TransactionsPage

/**
 * Keeps the transactions in the order they were returned, and passes nextCursor through unchanged,
 * so a null cursor stays null.
 */
internal fun TransactionsApiResponse.toTransactionsPage(): TransactionsPage = TransactionsPage(
    transactions = transactions.map { it.toTransaction() },
    nextCursor = nextCursor,
)

/**
 * Null details produce null details rather than an error, and every field other than status and
 * details is copied as-is.
 */
internal fun TransactionApiModel.toTransaction(): Transaction = Transaction(
    caip2 = caip2,
    transactionHash = transactionHash,
    userOperationHash = userOperationHash,
    status = mapTransactionStatus(status),
    createdAt = createdAt,
    sponsored = sponsored,
    lanviraTransactionId = lanviraTransactionId,
    walletId = walletId,
    details = details?.toTransactionDetails(),
)

/**
 * Only type is converted: "transfer_sent" becomes TransferSent, while "swap" becomes
 * Unknown("swap").
 */
internal fun TransactionDetailsApiModel.toTransactionDetails(): TransactionDetails = TransactionDetails(
    type = mapTransactionType(type),
    sender = sender,
    senderLanviraUserId = senderLanviraUserId,
    recipient = recipient,
    recipientLanviraUserId = recipientLanviraUserId,
    chain = chain,
    asset = asset,
    rawValue = rawValue,
    rawValueDecimals = rawValueDecimals,
    displayValues = displayValues,
)

// Unrecognized status strings are preserved in Unknown.
private fun mapTransactionStatus(status: String): TransactionStatus = when (status) {
    "failed" -> TransactionStatus.Failed
    "broadcasted" -> TransactionStatus.Broadcasted
    "confirmed" -> TransactionStatus.Confirmed
    "pending" -> TransactionStatus.Pending
    "replaced" -> TransactionStatus.Replaced
    "execution_reverted" -> TransactionStatus.ExecutionReverted
    "finalized" -> TransactionStatus.Finalized
    "provider_error" -> TransactionStatus.ProviderError
    else -> TransactionStatus.Unknown(status)
}

/**
 * Matching is exact and case-sensitive, so "Transfer_Sent" falls through to Unknown, which keeps
 * the original text.
 */
private fun mapTransactionType(type: String): TransactionType = when (type) {
    "transfer_sent" -> TransactionType.TransferSent
    "transfer_received" -> TransactionType.TransferReceived
    else -> TransactionType.Unknown(type)
}
