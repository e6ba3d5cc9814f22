package io.lanvira.wallet.transactions

/**
 * Parameters for fetching transaction history
 *
 * @property chain The blockchain to fetch transactions from
 * @property assets Optional list of asset filters
 * @property tokens Optional list of token identifiers to filter by
 * @property txHash Optional transaction hash to search for
 * @property cursor Optional pagination cursor for fetching next page of results
 * @property limit Optional maximum number of transactions to return per page
 * @property includeArchived Optional flag to include archived transactions
 */
data class GetTransactionsParams<C : TransactionChain>(
    val chain: C,
    val assets: List<String>? = null,
    val tokens: List<String>? = null,
    val txHash: String? = null,
    val cursor: String? = null,
    val limit: Int? = null,
    val includeArchived: Boolean? = null
)
