/*
 * Provides TOTP MFA by exposing the injected enroll and verify objects and adding unenrollment.
 * Unenroll nests two wrappers: ensureAuthenticated supplies the session's access token, and
 * MfaManager.withMfaHandling supplies the MFA token sent with the request. On success the stored
 * MFA token is deleted and the user is refreshed, after which the current lanviraUser is returned.
 * On failure the exception is logged and returned.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

/**
 * MfaManager is injected as Lazy and resolved only when unenroll first reads its value, not when
 * this class is constructed.
 */
@Inject
internal class RealMfaTotp(
    override val enroll: MfaTotpEnrollment,
    override val verify: MfaTotpVerification,
    private val internalAuthManager: InternalAuthManager,
    private val totpMfaRepository: TotpMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>,
) : MfaTotp {
    override suspend fun unenroll(): Result<LanviraUser> {
        lanviraLogger.info("TOTP MFA: Starting unenrollment")
        // If refreshUser fails, that failure is returned even though unenrollment succeeded and
        // the token is already deleted. map reads lanviraUser only after a successful refresh.
        return internalAuthManager.ensureAuthenticated { session ->
            lazyMfaManager.value.withMfaHandling { mfaToken ->
                totpMfaRepository
                    .unenroll(accessToken = session.accessToken, mfaToken = mfaToken)
                    .toResult()
                    .fold(
                        onSuccess = {
                            lanviraLogger.info("TOTP MFA: Unenrollment successful")
                            // The stored token is removed and the refreshed user is returned.
                            mfaTokenRepository.deleteMfaToken()
                            lanviraLogger.internal("TOTP MFA: MFA token deleted after successful unenrollment")
                            internalAuthManager.refreshUser().map { internalAuthManager.lanviraUser }
                        },
                        onFailure = { exception ->
                            lanviraLogger.error("TOTP MFA: Unenrollment failed - ${exception.message}")
                            Result.failure(exception)
                        },
                    )
            }
        }
    }
}
