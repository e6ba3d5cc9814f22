/*
 * Names the three Solana clusters as singletons and maps each one to its RPC endpoint and CAIP-2
 * chain identifier through exhaustive when expressions.
 */
package io.lanvira.wallet.solana

sealed interface SolanaCluster {
    data object MainNet : SolanaCluster
    data object DevNet : SolanaCluster
    data object TestNet : SolanaCluster

    companion object {
        /**
         * These are extensions declared in the companion, so callers import them from
         * SolanaCluster.Companion; a new cluster won't compile until both whens handle it.
         */
        fun SolanaCluster.rpcUrl(): String =
            when (this) {
                is SolanaCluster.MainNet -> "https://api.mainnet-beta.solana.com"
                is SolanaCluster.DevNet -> "https://api.devnet.solana.com"
                is SolanaCluster.TestNet -> "https://api.testnet.solana.com"
            }

        fun SolanaCluster.caip2(): String =
            when (this) {
                is SolanaCluster.MainNet -> "solana:5eykt4UsFv8P8NJdTREpY1vzqKqZKvdp"
                is SolanaCluster.DevNet -> "solana:EtWTRABZaYq6iMfeYKouRu166VU2xqa1"
                is SolanaCluster.TestNet -> "solana:4uhcVJyU9pJkvQyS88uRDiswHXSCkY3z"
            }
    }
}
