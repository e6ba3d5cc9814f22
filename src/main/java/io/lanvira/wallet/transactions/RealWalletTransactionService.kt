/*
 * Fetches a wallet's transaction history for the chain in the given params. It runs the repository
 * request inside LanviraAuth.ensureAuthenticated, whose block receives an InternalAuthSession and
 * sends its access token with the call. The repository result is mapped to a TransactionsPage and
 * logged on success or failure, and whatever ensureAuthenticated returns is passed back to the
 * caller.
 */
package io.lanvira.wallet.transactions

import io.lanvira.auth.LanviraAuth
import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.walletApi.WalletApiRepository
import io.lanvira.wallet.walletApi.transactions.toTransactionsPage
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealWalletTransactionService(
    private val lazyWalletApiRepository: Lazy<WalletApiRepository>,
    private val lazyLanviraAuth: Lazy<LanviraAuth>,
    private val lanviraLogger: LanviraLogger
) : WalletTransactionService {
    /**
     * Repository and auth are resolved through Lazy, so neither is created until getTransactions
     * first reads it.
     */
    private val walletApiRepository: WalletApiRepository
        get() = lazyWalletApiRepository.value

    private val lanviraAuth: LanviraAuth
        get() = lazyLanviraAuth.value

    override suspend fun getTransactions(
        walletId: String,
        params: GetTransactionsParams<*>
    ): Result<TransactionsPage> {
        lanviraLogger.internal("Get transactions: Starting for wallet $walletId on chain ${params.chain}")

        val authResult =
            lanviraAuth.ensureAuthenticated { session: InternalAuthSession ->
                lanviraLogger.internal("Get transactions: Fetching transactions for wallet $walletId on chain ${params.chain}")

                walletApiRepository.getTransactions(
                    walletId,
                    params,
                    session.accessToken
                ).map { transactionDto ->
                    transactionDto.toTransactionsPage()
                }.onSuccess { transactionsPage ->
                    lanviraLogger.internal("Get transactions: Successfully fetched ${transactionsPage.transactions.size} transaction(s) for wallet $walletId")
                }.onFailure { error ->
                    val errorDetails =
                        buildString {
                            // Appends up to two levels of cause, e.g. a failure "HTTP 500" caused
                            // by "timeout" logs "... - HTTP 500 | Cause: timeout"; missing
                            // messages add nothing.
                            error.cause?.message?.let { append(" | Cause: $it") }
                            error.cause?.cause?.message?.let { append(" | Root: $it") }
                        }
                    lanviraLogger.error("Get transactions: Failed for wallet $walletId - ${error.message}$errorDetails", error)
                }
            }

        return authResult
    }
}
