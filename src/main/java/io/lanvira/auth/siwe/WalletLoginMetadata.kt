package io.lanvira.auth.siwe

import io.lanvira.wallet.WalletClientType

/**
 * Optional description of the external wallet that signed the message.
 */
data class WalletLoginMetadata(
    val walletClientType: WalletClientType? = null,
    val connectorType: String? = null,
)
