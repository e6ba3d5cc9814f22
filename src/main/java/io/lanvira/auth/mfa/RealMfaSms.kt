/*
 * Exposes SMS multi-factor operations: enrollment and verification are injected objects. Unenroll
 * runs inside an authenticated session and MFA handling, then hands the session's access token and
 * the current MFA token to unenrollSession, together with the repositories, auth manager and
 * logger.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMfaSms(
    override val enroll: MfaSmsEnrollment,
    override val verify: MfaSmsVerification,
    private val internalAuthManager: InternalAuthManager,
    private val smsMfaRepository: SmsMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>,
) : MfaSms {

    override suspend fun unenroll(): Result<LanviraUser> {
        lanviraLogger.info("SMS MFA: Starting unenrollment")

        // The MfaManager comes through Lazy, so it is created only when unenroll first runs.
        // ensureAuthenticated supplies the session, and withMfaHandling supplies the MFA token.
        return internalAuthManager.ensureAuthenticated { session ->
            lazyMfaManager.value.withMfaHandling { mfaToken ->
                unenrollSession(
                    session.accessToken,
                    mfaToken,
                    smsMfaRepository,
                    mfaTokenRepository,
                    internalAuthManager,
                    lanviraLogger,
                )
            }
        }
    }
}
