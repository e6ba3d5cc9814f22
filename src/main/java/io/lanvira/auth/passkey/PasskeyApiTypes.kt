package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ApiRelyingPartyInfo(
    val id: String? = null,
    val name: String,
)

@Serializable
internal data class ApiUserInfo(
    val id: String,
    val name: String,
    @SerialName("display_name") val displayName: String,
)

@Serializable
internal data class ApiPubKeyCredParam(
    val type: String,
    val alg: Long,
)

/**
 * Body of `passkeys/register/init` and `passkeys/link/init`.
 */
@Serializable
internal data class ApiRegistrationOptionsResponse(
    val options: ApiRegistrationOptions,
)

/**
 * Body of `passkeys/authenticate/init` and `mfa/passkeys/init`.
 */
@Serializable
internal data class ApiAuthenticationOptionsResponse(
    val options: ApiAuthenticationOptions,
)

@Serializable
internal data class ApiAuthenticatorAssertionResponse(
    @SerialName("client_data_json") val clientDataJSON: String,
    @SerialName("authenticator_data") val authenticatorData: String,
    val signature: String,
    @SerialName("user_handle") val userHandle: String? = null,
)

/**
 * A new passkey as sent to the backend.
 */
@Serializable
internal data class ApiPasskeyRegistrationCredential(
    val id: String,
    @SerialName("raw_id") val rawId: String,
    val type: String,
    val response: ApiAuthenticatorAttestationResponse,
    @SerialName("authenticator_attachment") val authenticatorAttachment: String? = null,
    @SerialName("client_extension_results") val clientExtensionResults: ApiClientExtensionResults,
)

/**
 * A passkey assertion as sent to the backend.
 */
@Serializable
internal data class ApiPasskeyAuthenticationCredential(
    val id: String,
    @SerialName("raw_id") val rawId: String,
    val type: String,
    val response: ApiAuthenticatorAssertionResponse,
    @SerialName("authenticator_attachment") val authenticatorAttachment: String? = null,
    @SerialName("client_extension_results") val clientExtensionResults: ApiClientExtensionResults,
)

/**
 * Body of `passkeys/register` and `passkeys/link`.
 */
@Serializable
internal data class PasskeyRegisterRequest(
    @SerialName("authenticator_response") val credential: ApiPasskeyRegistrationCredential,
    @SerialName("relying_party") val relyingParty: String,
)

/**
 * Body of `passkeys/authenticate`.
 */
@Serializable
internal data class PasskeyAuthenticateRequest(
    @SerialName("authenticator_response") val response: ApiPasskeyAuthenticationCredential,
    val challenge: String,
    @SerialName("relying_party") val relyingParty: String,
)

/**
 * Body of `passkeys/unlink`.
 */
@Serializable
internal data class PasskeyUnlinkRequest(
    @SerialName("credential_id") val credentialId: String,
    @SerialName("remove_as_mfa") val removeAsMfa: Boolean,
)
