package io.lanvira.auth.mfa.api.passkey

import io.ktor.resources.Resource
import io.lanvira.auth.passkey.ApiPasskeyAuthenticationCredential
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of `mfa/passkeys/verify`.
 */
@Serializable
internal data class PasskeyMfaVerifyRequest(
    @SerialName("authenticator_response") val authenticatorResponse: ApiPasskeyAuthenticationCredential,
    @SerialName("relying_party") val relyingParty: String,
)

/**
 * Body of `mfa/passkeys/enroll`; an empty list removes passkeys as an MFA method.
 */
@Serializable
internal data class PasskeyMfaEnrollmentRequest(
    @SerialName("credential_ids") val credentialIds: List<String>,
    @SerialName("remove_for_login") val removeForLogin: Boolean,
)

@Serializable
@Resource("mfa/passkeys/init")
internal data object PasskeyMfaInitResource

@Serializable
@Resource("mfa/passkeys/verify")
internal data object PasskeyMfaVerifyResource

@Serializable
@Resource("mfa/passkeys/enroll")
internal data object PasskeyMfaEnrollmentResource
