/*
 * Bundles a signed message with its chain id and wallet address; walletClientType and
 * connectorType may be left null.
 */
package io.lanvira.auth.siwe

import io.lanvira.wallet.WalletClientType

data class SiweLoginParams(
    val message: String,
    val signature: String,
    val chainId: String,
    val walletAddress: String,
    val walletClientType: WalletClientType? = null,
    val connectorType: String? = null,
)
