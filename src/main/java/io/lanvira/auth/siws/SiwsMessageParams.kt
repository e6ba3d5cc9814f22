package io.lanvira.auth.siws

/**
 * What the SIWS message is built from: the app's domain and URI and the wallet's address.
 */
data class SiwsMessageParams(
    val appDomain: String,
    val appUri: String,
    val walletAddress: String,
)
