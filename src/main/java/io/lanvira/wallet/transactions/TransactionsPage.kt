package io.lanvira.wallet.transactions

/**
 * A page of transactions returned by [WalletTransactionService.getTransactions].
 *
 * @property transactions The transactions on this page.
 * @property nextCursor Opaque pagination cursor for the next page, or null when there are no more
 *   pages.
 */
data class TransactionsPage(
    val transactions: List<Transaction>,
    val nextCursor: String?,
)
