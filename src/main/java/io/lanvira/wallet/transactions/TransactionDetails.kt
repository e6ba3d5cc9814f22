package io.lanvira.wallet.transactions

/**
 * Structured interpretation of a transaction.
 *
 * @property type The kind of transaction, e.g. [TransactionType.TransferSent].
 * @property sender Sender address.
 * @property senderLanviraUserId Lanvira user id of the sender, or null if none.
 * @property recipient Recipient address.
 * @property recipientLanviraUserId Lanvira user id of the recipient, or null if none.
 * @property chain The chain namespace.
 * @property asset Symbolic asset name.
 * @property rawValue Transfer amount in base units as a decimal string.
 * @property rawValueDecimals Decimal places of [rawValue].
 * @property displayValues Human-readable amounts keyed by asset.
 */
data class TransactionDetails(
    val type: TransactionType,
    val sender: String,
    val senderLanviraUserId: String?,
    val recipient: String,
    val recipientLanviraUserId: String?,
    val chain: String,
    val asset: String,
    val rawValue: String,
    val rawValueDecimals: Int,
    val displayValues: Map<String, String>,
)
