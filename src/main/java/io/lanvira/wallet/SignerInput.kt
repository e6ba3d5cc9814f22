package io.lanvira.wallet

/**
 * A signer to add to a wallet, with the policies that apply to it instead of the wallet's own.
 */
data class SignerInput(
    val signerId: String,
    val overridePolicyIds: List<String>? = null,
)
