/*
 * Extends the embedded wallet contract for Solana with an RPC provider and a transaction history
 * query that takes only Solana-typed parameters.
 */
package io.lanvira.wallet.solana

import io.lanvira.wallet.EmbeddedWallet
import io.lanvira.wallet.transactions.GetTransactionsParams
import io.lanvira.wallet.transactions.TransactionChain
import io.lanvira.wallet.transactions.TransactionsPage

interface EmbeddedSolanaWallet : EmbeddedWallet {
    val provider: EmbeddedSolanaWalletProvider

    suspend fun getTransactions(params: GetTransactionsParams<TransactionChain.Solana>): Result<TransactionsPage>
}
