/*
 * Carries a signed Solana sign-in message, its signature and wallet, plus optional client details.
 */
package io.lanvira.auth.siws

import io.lanvira.wallet.WalletClientType

data class SiwsLoginParams(
    val message: String,
    val signature: String,
    val walletAddress: String,
    val walletClientType: WalletClientType? = null,
    val connectorType: String? = null,
)
