package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult

/**
 * Removes SMS MFA. On success the stored MFA token is deleted and the refreshed user returned.
 */
internal suspend fun unenrollSession(
    accessToken: String,
    mfaToken: String,
    smsMfaRepository: SmsMfaRepository,
    mfaTokenRepository: MfaTokenRepository,
    internalAuthManager: InternalAuthManager,
    lanviraLogger: LanviraLogger,
): Result<LanviraUser> =
    smsMfaRepository.unenroll(accessToken, mfaToken).toResult().fold(
        onSuccess = {
            lanviraLogger.info("SMS MFA: Unenrollment successful")
            mfaTokenRepository.deleteMfaToken()
            internalAuthManager.refreshUser().map { internalAuthManager.lanviraUser }
        },
        onFailure = { error ->
            lanviraLogger.error("SMS MFA: Unenrollment failed - ${error.message}")
            Result.failure(error)
        },
    )

/**
 * Removes passkeys as an MFA method by enrolling an empty credential list; [removeForLogin] also
 * removes them as a login method. On success the stored MFA token is deleted and the refreshed
 * user returned.
 */
internal suspend fun unenrollWithMfa(
    mfaPasskeys: RealMfaPasskeys,
    removeForLogin: Boolean,
    internalSession: InternalAuthSession,
    mfaToken: String,
): Result<LanviraUser> =
    mfaPasskeys.passkeyMfaRepository.enroll(
        credentialIds = emptyList(),
        removeForLogin = removeForLogin,
        accessToken = internalSession.accessToken,
        mfaToken = mfaToken,
    ).toResult().fold(
        onSuccess = {
            mfaPasskeys.lanviraLogger.info("Passkey MFA: Unenrollment successful")
            mfaPasskeys.mfaTokenRepository.deleteMfaToken()
            mfaPasskeys.internalAuthManager.refreshUser().map { mfaPasskeys.internalAuthManager.lanviraUser }
        },
        onFailure = { error ->
            mfaPasskeys.lanviraLogger.error("Passkey MFA: Unenrollment failed - ${error.message}")
            Result.failure(error)
        },
    )
