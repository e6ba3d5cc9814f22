/*
 * Holds passkey registration options decoded from JSON by kotlinx.serialization, with the relying
 * party, user, allowed key parameters and optional selection, exclusion, attestation and extension
 * settings.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Snake_case JSON keys map through SerialName; an absent timeout decodes as 60000, other absent
 * optional keys as null, and extensions stay as raw JsonElement values.
 */
@Serializable
internal data class ApiRegistrationOptions(
    val challenge: String,
    val rp: ApiRelyingPartyInfo,
    val user: ApiUserInfo,
    @SerialName("pub_key_cred_params")
    val pubKeyCredParams: List<ApiPubKeyCredParam>,
    val timeout: Long? = 60000,
    @SerialName("authenticator_selection")
    val authenticatorSelection: ApiAuthenticatorSelection? = null,
    @SerialName("exclude_credentials")
    val excludeCredentials: List<ApiCredentialDescriptor>? = null,
    val attestation: String? = null,
    val extensions: Map<String, JsonElement>? = null,
)
