/*
 * Runs SMS-based MFA for the signed-in session: one call asks the SMS repository to send a code,
 * and the other submits the code the user entered. Both run inside
 * internalAuthManager.ensureAuthenticated, use the access token from the session it passes in,
 * convert the repository response with toResult and log the outcome. A successful submit stores
 * the returned token in mfaTokenRepository, and a failed submit deletes any stored token.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMfaSmsVerification(
    private val internalAuthManager: InternalAuthManager,
    private val smsMfaRepository: SmsMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger,
) : MfaSmsVerification {
    /**
     * Returns success with Unit when the send succeeds and drops the repository's response. A
     * failure is logged and then passed back unchanged.
     */
    override suspend fun sendCode(): Result<Unit> {
        lanviraLogger.info("SMS MFA Verification: Sending code")
        return internalAuthManager.ensureAuthenticated { session ->
            smsMfaRepository.initialize(null, session.accessToken, null).toResult()
                .fold(
                    onSuccess = {
                        lanviraLogger.info("SMS MFA Verification: Code sent successfully")
                        Result.success(Unit)
                    },
                    onFailure = { exception ->
                        lanviraLogger.error("SMS MFA Verification: Failed to send code - ${exception.message}")
                        Result.failure(exception)
                    },
                )
        }
    }

    /**
     * The code is forwarded as given, with no trimming or format check. The token from a
     * successful response is stored, not returned, so callers only ever receive Unit or the
     * failure.
     */
    override suspend fun submit(code: String): Result<Unit> {
        lanviraLogger.info("SMS MFA Verification: Verifying code")
        return internalAuthManager.ensureAuthenticated { session ->
            smsMfaRepository.verify(code = code, accessToken = session.accessToken).toResult()
                .fold(
                    onSuccess = { response ->
                        lanviraLogger.info("SMS MFA Verification: Verification successful")
                        // Save the MFA token after successful verification
                        lanviraLogger.internal("SMS MFA Verification: Saving MFA token")
                        mfaTokenRepository.saveMfaToken(response.token)
                        Result.success(Unit)
                    },
                    onFailure = { exception ->
                        lanviraLogger.error("SMS MFA Verification: Failed - ${exception.message}")
                        // Delete MFA token on verification failure
                        mfaTokenRepository.deleteMfaToken()
                        Result.failure(exception)
                    },
                )
        }
    }
}
