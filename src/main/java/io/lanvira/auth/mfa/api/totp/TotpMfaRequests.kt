package io.lanvira.auth.mfa.api.totp

import io.ktor.resources.Resource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of `mfa/totp/init`: the new secret and its otpauth:// URL.
 */
@Serializable
internal data class TotpInitResponse(
    @SerialName("secret") val totpSecret: String,
    @SerialName("auth_url") val totpAuthUrl: String,
)

@Serializable
internal data class TotpCodeRequest(val code: String)

@Serializable
@Resource("mfa/totp/init")
internal data object TotpInitResource

@Serializable
@Resource("mfa/totp/enroll")
internal data object TotpEnrollResource

@Serializable
@Resource("mfa/totp/verify")
internal data object TotpVerifyResource

@Serializable
@Resource("mfa/totp/unenroll")
internal data object TotpUnenrollResource
