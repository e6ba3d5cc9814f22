/*
 * Maps each `TransactionChain` case to the lowercase string used for that chain in API calls.
 */
package io.lanvira.wallet.transactions

/**
 * The `when` has no `else` branch, so a new subtype fails to compile until it is mapped here.
 * `Solana.Mainnet` becomes "solana". `Custom` cases pass their `value` through, so
 * `Evm.Custom("mychain")` yields "mychain".
 */
fun TransactionChain.toApiValue(): String =
    when (this) {
        is TransactionChain.Evm.Ethereum -> "ethereum"
        is TransactionChain.Evm.Arbitrum -> "arbitrum"
        is TransactionChain.Evm.Avalanche -> "avalanche"
        is TransactionChain.Evm.Base -> "base"
        is TransactionChain.Evm.BaseSepolia -> "base_sepolia"
        is TransactionChain.Evm.Bsc -> "bsc"
        is TransactionChain.Evm.Tempo -> "tempo"
        is TransactionChain.Evm.Linea -> "linea"
        is TransactionChain.Evm.Optimism -> "optimism"
        is TransactionChain.Evm.Polygon -> "polygon"
        is TransactionChain.Evm.Sepolia -> "sepolia"
        is TransactionChain.Evm.Custom -> this.value
        is TransactionChain.Solana.Mainnet -> "solana"
        is TransactionChain.Solana.Custom -> this.value
    }
