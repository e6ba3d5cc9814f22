package io.lanvira.auth.siwe

import kotlinx.serialization.Serializable

/**
 * Body of `siwe/init`.
 */
@Serializable
internal data class GenerateSiweMessageResponse(
    val nonce: String? = null,
)

/**
 * The server part of a SIWE message.
 */
internal data class InternalSiweMessage(val nonce: String)

/**
 * Null when the response carries no nonce.
 */
internal fun GenerateSiweMessageResponse.toInternalSiweMessage(): InternalSiweMessage? =
    nonce?.let { InternalSiweMessage(it) }
