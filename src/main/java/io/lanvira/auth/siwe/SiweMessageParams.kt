package io.lanvira.auth.siwe

/**
 * What the SIWE message is built from: the app's domain and URI and the wallet's chain and address.
 */
data class SiweMessageParams(
    val appDomain: String,
    val appUri: String,
    val chainId: String,
    val walletAddress: String,
)
