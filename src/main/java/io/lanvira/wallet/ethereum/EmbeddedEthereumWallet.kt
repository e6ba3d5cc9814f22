package io.lanvira.wallet.ethereum

import io.lanvira.wallet.EmbeddedWallet
import io.lanvira.wallet.transactions.GetTransactionsParams
import io.lanvira.wallet.transactions.TransactionChain
import io.lanvira.wallet.transactions.TransactionsPage

/**
 * Interface representing an embedded Ethereum wallet.
 * Extends EmbeddedWallet with Ethereum-specific functionality like transaction retrieval.
 * Provides access to the Ethereum wallet provider.
 */
interface EmbeddedEthereumWallet : EmbeddedWallet {
    /** 
     * The Ethereum wallet provider instance for this wallet.
     */
    val provider: EmbeddedEthereumWalletProvider

    /** 
     * Retrieves transaction history for this wallet on an EVM chain.
     * @param params Parameters for the EVM transactions query
     * @return Result containing a TransactionsPage with transaction data, or an error
     */
    suspend fun getTransactions(
        params: GetTransactionsParams<TransactionChain.Evm>
    ): Result<TransactionsPage>
}
