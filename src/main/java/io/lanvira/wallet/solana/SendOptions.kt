package io.lanvira.wallet.solana

/**
 * Options for submitting a transaction; unset options are left to the RPC node's defaults.
 */
data class SendOptions(
    val skipPreflight: Boolean? = null,
    val preflightCommitment: String? = null,
    val maxRetries: Int? = null,
    val minContextSlot: Long? = null,
)
