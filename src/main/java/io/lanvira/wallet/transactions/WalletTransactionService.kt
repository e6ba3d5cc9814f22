package io.lanvira.wallet.transactions

/**
 * Service for retrieving historical transaction data for Lanvira wallets.
 */
interface WalletTransactionService {
    /**
     * Retrieves transactions for the given wallet with optional filtering and pagination parameters.
     *
     * @param walletId The ID of the wallet to retrieve transactions for.
     * @param params Parameters for filtering and paginating transaction results.
     * @return A Result containing either a TransactionsPage object or an error if the request failed.
     */
    suspend fun getTransactions(
        walletId: String,
        params: GetTransactionsParams<out TransactionChain>,
    ): Result<TransactionsPage>
}
