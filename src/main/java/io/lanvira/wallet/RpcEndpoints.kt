package io.lanvira.wallet

import io.lanvira.wallet.ethereum.RpcUrls

/**
 * Picks the endpoint to send plain JSON-RPC to: the provider's own endpoint, keyed by the app id,
 * when the chain has one, else the chain's default public endpoint. Endpoints that need a
 * third-party API key are never chosen, since the SDK holds no such key.
 */
internal fun getPreferredEndpointWithApiKeys(
    endpoints: RpcUrls,
    lanviraAppId: String,
): String? =
    endpoints.eighth?.http?.firstOrNull()?.let { "$it/$lanviraAppId" }
        ?: endpoints.third.http.firstOrNull()
