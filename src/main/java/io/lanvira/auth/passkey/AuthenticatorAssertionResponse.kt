package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * Returned by the native passkeys provider after an authentication.
 */
@Serializable
data class AuthenticatorAssertionResponse (
    val clientDataJSON:  String,
    val authenticatorData: String,
    val signature: String,
    val userHandle: String? = null,
)
