package io.lanvira.auth.internal

/**
 * An enrolled MFA method; [verifiedAt] is in epoch seconds.
 */
internal sealed interface InternalMfaMethod {
    val verifiedAt: Long

    data class Sms(override val verifiedAt: Long) : InternalMfaMethod

    data class Totp(override val verifiedAt: Long) : InternalMfaMethod

    data class Passkey(override val verifiedAt: Long) : InternalMfaMethod
}
