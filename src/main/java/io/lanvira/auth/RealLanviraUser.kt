package io.lanvira.auth

import io.lanvira.auth.internal.InternalMfaMethod

/** Converts an internal MFA method to the public API model. */
internal fun InternalMfaMethod.toMfaMethod(): MfaMethod = when (this) {
    is InternalMfaMethod.Sms -> MfaMethod.Sms(verifiedAt = verifiedAt)
    is InternalMfaMethod.Totp -> MfaMethod.Totp(verifiedAt = verifiedAt)
    is InternalMfaMethod.Passkey -> MfaMethod.Passkey(verifiedAt = verifiedAt)
}
