package io.lanvira.auth.mfa.storage

/**
 * Holds the MFA token of the last successful verification, sent with MFA-gated requests.
 */
interface MfaTokenRepository {
    /**
     * The stored token, or an empty string when none is stored.
     */
    suspend fun retrieveMfaToken(): String

    suspend fun saveMfaToken(token: String)

    suspend fun deleteMfaToken()
}
