package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser

/**
 * MFA entry on the SDK: ends the wait of operations blocked on MFA, and replaces the config.
 */
interface LanviraMfa {
    /**
     * Pass null after a successful verification, or the error when it failed or was cancelled.
     */
    fun resumeBlockedActions(mfaError: Throwable? = null)

    fun setConfig(config: MfaConfig?)
}

/**
 * The MFA methods of the signed-in user.
 */
interface LanviraUserMfa {
    val sms: MfaSms
    val totp: MfaTotp
    val passkeys: MfaPasskeys
}

interface MfaSms {
    val enroll: MfaSmsEnrollment
    val verify: MfaSmsVerification

    suspend fun unenroll(): Result<LanviraUser>
}

interface MfaSmsEnrollment {
    suspend fun sendCode(phoneNumber: String): Result<Unit>

    suspend fun submit(code: String, phoneNumber: String): Result<LanviraUser>
}

interface MfaSmsVerification {
    suspend fun sendCode(): Result<Unit>

    suspend fun submit(code: String): Result<Unit>
}

interface MfaTotp {
    val enroll: MfaTotpEnrollment
    val verify: MfaTotpVerification

    suspend fun unenroll(): Result<LanviraUser>
}

interface MfaTotpEnrollment {
    suspend fun generateSecret(): Result<TotpSecret>

    suspend fun submit(code: String): Result<LanviraUser>
}

interface MfaTotpVerification {
    suspend fun submit(code: String): Result<Unit>
}

interface MfaPasskeys {
    val enroll: MfaPasskeysEnrollment
    val verify: MfaPasskeysVerification

    suspend fun unenroll(removeForLogin: Boolean): Result<LanviraUser>
}

interface MfaPasskeysEnrollment {
    suspend fun submit(credentialIds: List<String>): Result<LanviraUser>
}

interface MfaPasskeysVerification {
    suspend fun submit(relyingParty: String): Result<Unit>
}

/**
 * The TOTP secret to put into an authenticator app, also as an otpauth:// URL.
 */
data class TotpSecret(
    val secret: String,
    val authUrl: String,
)
