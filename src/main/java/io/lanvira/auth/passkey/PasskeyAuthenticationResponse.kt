package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * WebAuthn assertion credential returned by the authenticator.
 */
@Serializable
data class PasskeyAuthenticationResponse(
    /** Credential type. */
    val type: String,
    /** Credential ID. */
    val id: String,
    /** Raw credential ID. */
    val rawId: String,
    /** The authenticator's assertion response. */
    val response: AuthenticatorAssertionResponse,
    /** Authenticator attachment modality, if available. */
    val authenticatorAttachment: String? = null,
    /** Client extension results, each as the provider gave it (a value or a nested object); empty by default. */
    val clientExtensionResults: Map<String, JsonElement> = emptyMap(),
)
