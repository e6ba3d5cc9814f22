package io.lanvira.wallet.walletApi

import io.lanvira.wallet.transactions.GetTransactionsParams
import io.lanvira.wallet.transactions.TransactionChain
import io.lanvira.wallet.walletApi.crud.WalletApiCreateRequest
import io.lanvira.wallet.walletApi.crud.WalletApiResponse
import io.lanvira.wallet.walletApi.crud.WalletApiUpdateWalletRequest
import io.lanvira.wallet.walletApi.rpc.WalletApiRpcRequest
import io.lanvira.wallet.walletApi.rpc.WalletApiRpcResponse
import io.lanvira.wallet.walletApi.transactions.TransactionsApiResponse

/**
 * Every call takes its credential as an argument instead of the repository holding one, and wraps
 * its outcome in a Result.
 */
interface WalletApiRepository {
    /**
     * Creates a new wallet with the specified parameters.
     *
     * @param request Data describing the wallet creation request.
     * @param token Token authorizing the request.
     * @return A [Result] containing the [WalletApiResponse].
     */
    suspend fun createWallet(
        request: WalletApiCreateRequest,
        token: String,
    ): Result<WalletApiResponse>

    /**
     * Retrieves details for a specific wallet.
     *
     * @param walletId The ID of the wallet to retrieve.
     * @param token Token authorizing the request.
     * @return A [Result] containing the [WalletApiResponse].
     */
    suspend fun getWallet(
        walletId: String,
        token: String,
    ): Result<WalletApiResponse>

    /**
     * Updates an existing wallet.
     *
     * @param walletId The ID of the wallet to update.
     * @param request Data describing the wallet update.
     * @param token Token authorizing the request.
     * @return A [Result] containing the [WalletApiResponse].
     */
    suspend fun updateWallet(
        walletId: String,
        request: WalletApiUpdateWalletRequest,
        token: String,
    ): Result<WalletApiResponse>

    /**
     * Executes an RPC request against a wallet backend.
     *
     * @param request The RPC request details.
     * @param walletID The ID of the wallet to use for the RPC call.
     * @param accessToken Token authorizing the request.
     * @return A [Result] containing the [WalletApiRpcResponse].
     */
    suspend fun rpc(
        request: WalletApiRpcRequest,
        walletID: String,
        accessToken: String,
    ): Result<WalletApiRpcResponse>

    /**
     * Retrieves transactions for a wallet.
     *
     * @param walletId The ID of the wallet.
     * @param params Parameters controlling the transactions query.
     * @param accessToken Access token authorizing the request.
     * @return A [Result] containing the [TransactionsApiResponse].
     */
    suspend fun getTransactions(
        walletId: String,
        params: GetTransactionsParams<out TransactionChain>,
        accessToken: String,
    ): Result<TransactionsApiResponse>
}
