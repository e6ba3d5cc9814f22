package io.lanvira.auth

/**
 * An MFA method the user has enrolled; [verifiedAt] is in epoch seconds.
 */
sealed interface MfaMethod {
    val verifiedAt: Long

    data class Sms(override val verifiedAt: Long) : MfaMethod

    data class Totp(override val verifiedAt: Long) : MfaMethod

    data class Passkey(override val verifiedAt: Long) : MfaMethod
}
