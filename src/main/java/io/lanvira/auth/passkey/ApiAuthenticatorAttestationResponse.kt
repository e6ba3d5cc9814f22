/*
 * Carries an authenticator attestation response as a kotlinx serializable value, mapping camelCase
 * properties to snake_case JSON keys.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs both string fields; the four nullable fields default to null, so JSON that lacks
 * them still decodes.
 */
@Serializable
internal data class ApiAuthenticatorAttestationResponse(
    @SerialName("client_data_json")
    val clientDataJSON: String,
    @SerialName("attestation_object")
    val attestationObject: String,
    val transports: List<String>? = null,
    @SerialName("public_key_algorithm")
    val publicKeyAlgorithm: Int? = null,
    @SerialName("public_key")
    val publicKey: String? = null,
    @SerialName("authenticator_data")
    val authenticatorData: String? = null
)
