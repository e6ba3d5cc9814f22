package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * Returned by the native passkeys provider after an authentication.
 */
@Serializable
internal data class AuthenticatorAssertionResponse (
    val clientDataJSON:  String,
    val authenticatorData: String,
    val signature: String,
    val userHandle: String? = null,
)
