package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

/**
 * MfaManager is read lazily, only inside unenroll, so building this class does not build it.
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
        return internalAuthManager.ensureAuthenticated { session ->
            lazyMfaManager.value.withMfaHandling { mfaToken ->
                totpMfaRepository
                    .delete(accessToken = session.accessToken, mfaToken = mfaToken)
                    .toResult()
                    .fold(
                        onSuccess = { mfaResponse ->
                            lanviraLogger.info("TOTP MFA: Unenrollment successful")
                            mfaResponse?.let { newMfaToken ->
                                lanviraLogger.internal("TOTP MFA: New MFA token received after unenrollment")
                                // A non-null response is taken as a new MFA token. It is stored,
                                // and the caller gets MfaRequired carrying it instead of a user,
                                // even though the delete call succeeded.
                                mfaTokenRepository.saveMfaToken(newMfaToken)
                                Result.failure(MfaError.MfaRequired(newMfaToken))
                            } ?: run {
                                // With no token in the response, the stored token is removed and
                                // the session's user is returned.
                                mfaTokenRepository.deleteMfaToken()
                                lanviraLogger.internal("TOTP MFA: MFA token deleted after successful unenrollment")
                                Result.success(session.user)
                            }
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
