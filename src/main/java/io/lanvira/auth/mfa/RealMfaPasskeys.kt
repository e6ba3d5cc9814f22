/*
 * Exposes passkey MFA, with enrollment and verification handed to injected objects. Unenrollment
 * runs inside an authenticated session and is wrapped in MFA handling, so a request that needs MFA
 * can be retried once the user verifies.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import kotlin.Lazy
import me.tatarka.inject.annotations.Inject

/**
 * The MFA manager is resolved on first use by unenroll, not at construction.
 */
@Inject
internal class RealMfaPasskeys(
    override val enroll: MfaPasskeysEnrollment,
    override val verify: MfaPasskeysVerification,
    internal val internalAuthManager: InternalAuthManager,
    internal val passkeyMfaRepository: PasskeyMfaRepository,
    internal val mfaTokenRepository: MfaTokenRepository,
    internal val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>,
) : MfaPasskeys {

    override suspend fun unenroll(removeForLogin: Boolean): Result<LanviraUser> {
        lanviraLogger.info("Passkey MFA: Unenrolling with removeForLogin=$removeForLogin")
        // Under RealMfaManager the operation can run twice: first with the stored token, then with
        // a newly retrieved one after the app reports successful verification.
        return internalAuthManager.ensureAuthenticated { session: InternalAuthSession ->
            lazyMfaManager.value.withMfaHandling(
                operation = { mfaToken ->
                    unenrollWithMfa(
                        mfaPasskeys = this@RealMfaPasskeys,
                        removeForLogin = removeForLogin,
                        internalSession = session,
                        mfaToken = mfaToken
                    )
                }
            )
        }
    }
}
