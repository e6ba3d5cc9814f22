/*
 * Enrolls a list of passkey credential IDs as an MFA factor from inside an authenticated session,
 * sending the stored MFA token along with the session access token. An enrollment failure is
 * logged and returned at once, so nothing local is touched. On success, the stored MFA token and
 * the stored signer key are cleared in that order, and the user is refreshed. The result then
 * carries the manager's current user.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import io.lanvira.wallet.UserSignerKeyManager
import me.tatarka.inject.annotations.Inject

/**
 * Real implementation of [MfaPasskeysEnrollment].
 *
 * This implementation enrolls passkey credentials for MFA, clears MFA tokens and device key,
 * and refreshes the user.
 */
@Inject
internal class RealMfaPasskeysEnrollment(
    private val internalAuthManager: InternalAuthManager,
    private val passkeyMfaRepository: PasskeyMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val userSignerKeyManager: UserSignerKeyManager,
    private val lanviraLogger: LanviraLogger,
) : MfaPasskeysEnrollment {

    override suspend fun submit(credentialIds: List<String>): Result<LanviraUser> {
        lanviraLogger.info("Passkey MFA Enrollment: Enrolling with ${credentialIds.size} credential(s)")

        // The session passed in supplies the access token, and whatever Result the block returns
        // becomes the result of submit.
        return internalAuthManager.ensureAuthenticated { session ->
            val mfaToken = mfaTokenRepository.retrieveMfaToken()

            // Enroll passkey credentials with MFA token
            val enrollResult = passkeyMfaRepository.enroll(
                credentialIds = credentialIds,
                removeForLogin = false,
                accessToken = session.accessToken,
                mfaToken = mfaToken,
            ).toResult()
            // Returning here, before the deletions below, leaves the MFA token and signer key in
            // place when the server rejects the enrollment.
            enrollResult.exceptionOrNull()?.let { error ->
                lanviraLogger.error("Passkey MFA Enrollment: Failed - ${error.message}")
                return@ensureAuthenticated Result.failure(error)
            }

            lanviraLogger.info("Passkey MFA Enrollment: Successfully enrolled")

            // Clear MFA token after successful enrollment
            mfaTokenRepository.deleteMfaToken()

            // Clear device key
            userSignerKeyManager.clearStoredKey()

            // Refresh user
            val refreshResult = internalAuthManager.refreshUser()
            // A failed refresh still reports failure, even though enrollment has already succeeded
            // and the token and key are already gone.
            return@ensureAuthenticated if (refreshResult.isSuccess) {
                Result.success(internalAuthManager.lanviraUser)
            } else {
                // When isSuccess is false, the Result holds an exception, so exceptionOrNull
                // returns a non-null value here.
                Result.failure(refreshResult.exceptionOrNull()!!)
            }
        }
    }
}
