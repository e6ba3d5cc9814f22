package io.lanvira.auth.mfa.api.sms

import io.ktor.resources.Resource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of `mfa/sms/init`; [action] is "enroll" (with the new number) or "verify".
 */
@Serializable
internal data class SmsMfaInitRequest(
    val action: String,
    @SerialName("phone_number") val phoneNumber: String? = null,
)

@Serializable
internal data class SmsMfaEnrollRequest(
    val code: String,
    @SerialName("phone_number") val phoneNumber: String,
)

@Serializable
internal data class SmsMfaVerifyRequest(val code: String)

@Serializable
@Resource("mfa/sms/init")
internal data object SmsMfaInitResource

@Serializable
@Resource("mfa/sms/enroll")
internal data object SmsMfaEnrollResource

@Serializable
@Resource("mfa/sms/verify")
internal data object SmsMfaVerifyResource

@Serializable
@Resource("mfa/sms/unenroll")
internal data object SmsMfaUnenrollResource
