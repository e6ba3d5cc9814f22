package io.lanvira.auth.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An MFA method in a user response, told apart by `type`. Types this client does not know decode
 * as UnknownMfaMethod.
 */
@Serializable
sealed interface MfaMethodResponse {
    @SerialName("sms")
    @Serializable
    data class Sms(@SerialName("verified_at") val verifiedAt: Long) : MfaMethodResponse

    @SerialName("totp")
    @Serializable
    data class Totp(@SerialName("verified_at") val verifiedAt: Long) : MfaMethodResponse

    @SerialName("passkey")
    @Serializable
    data class Passkey(@SerialName("verified_at") val verifiedAt: Long) : MfaMethodResponse

    @SerialName("unknown")
    @Serializable
    data class UnknownMfaMethod(val type: String) : MfaMethodResponse
}
