package io.lanvira.auth.mfa

import io.lanvira.auth.AuthenticationException

/**
 * The operation needs an MFA verification, or the stored MFA token was rejected.
 */
class MfaRequiredOrInvalidException(message: String) : AuthenticationException(message)
