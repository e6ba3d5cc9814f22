package io.lanvira.wallet.ethereum

/**
 * Data class representing the contracts configuration.
 * Holds the optional Multicall3 contract.
 */
internal data class Contracts(
    val multicall3: Multicall3? = null
)
