package io.lanvira.auth.siws

import kotlinx.serialization.Serializable

/**
 * Body of `siws/init`.
 */
@Serializable
internal data class GenerateSiwsMessageResponse(
    val nonce: String? = null,
)

/**
 * The server part of a SIWS message.
 */
internal data class InternalSiwsMessage(val nonce: String)

/**
 * Null when the response carries no nonce.
 */
internal fun GenerateSiwsMessageResponse.toInternalSiwsMessage(): InternalSiwsMessage? =
    nonce?.let { InternalSiwsMessage(it) }
