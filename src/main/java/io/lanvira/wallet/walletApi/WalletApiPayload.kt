/*
 * Serializable request envelope that holds a version, URL, method and headers around a generic
 * body.
 */
package io.lanvira.wallet.walletApi

import kotlinx.serialization.Serializable

@Serializable
data class WalletApiPayload<T>(
    val version: Int,
    val url: String,
    val method: String,
    val headers: Map<String, String>,
    val body: T,
)
