/*
 * Holds an authenticator's registration response as a serializable value with two required
 * strings.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * The four nullable fields default to null, so decoding still succeeds when they are absent.
 */
@Serializable
data class AuthenticatorAttestationResponse(
    val clientDataJSON: String,
    val attestationObject: String,
    val transports: List<String>? = null,
    val publicKeyAlgorithm: Int? = null,
    val publicKey: String? = null,
    val authenticatorData: String? = null
)
