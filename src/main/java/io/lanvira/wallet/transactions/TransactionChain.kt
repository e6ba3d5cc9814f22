/*
 * Models the chains a transaction can target as a sealed hierarchy split into EVM and Solana
 * families, so any `when` over it must cover every case.
 */
package io.lanvira.wallet.transactions

sealed interface TransactionChain {

    sealed interface Evm : TransactionChain {
        data object Ethereum : Evm
        data object Arbitrum : Evm
        data object Avalanche : Evm
        data object Base : Evm
        data object BaseSepolia : Evm
        data object Bsc : Evm
        data object Tempo : Evm
        data object Linea : Evm
        data object Optimism : Evm
        data object Polygon : Evm
        data object Sepolia : Evm
        /**
         * Holds any EVM chain name not listed above; `toApiValue` returns `value` unchanged.
         */
        data class Custom(val value: String) : Evm
    }

    sealed interface Solana : TransactionChain {
        data object Mainnet : Solana
        data class Custom(val value: String) : Solana
    }
}
