package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Data model for the response parameter of passkey registration.
 */
@Serializable
data class PasskeyRegistrationResponse(
    val type: String,
    val id: String,
    val rawId: String,
    val response: AuthenticatorAttestationResponse,
    val authenticatorAttachment: String? = null,
    val clientExtensionResults: Map<String, JsonElement> = mapOf()
)
