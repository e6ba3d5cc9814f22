/*
 * Runs SMS MFA enrollment in two calls: sendCode asks the repository to initialize the phone
 * number, then submit sends the received code with that number to enroll it. Both run inside
 * ensureAuthenticated with the session's access token, and toResult turns repository responses
 * into Result. Only sendCode goes through withMfaHandling and passes an MFA token. A successful
 * submit clears the stored MFA token and signer key and refreshes the user before returning it.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import io.lanvira.wallet.UserSignerKeyManager
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMfaSmsEnrollment(
    private val internalAuthManager: InternalAuthManager,
    private val smsMfaRepository: SmsMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val userSignerKeyManager: UserSignerKeyManager,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>,
) : MfaSmsEnrollment {

    override suspend fun sendCode(phoneNumber: String): Result<Unit> {
        lanviraLogger.info("SMS MFA Enrollment: Sending code to $phoneNumber")

        return internalAuthManager.ensureAuthenticated { session ->
            lazyMfaManager.value.withMfaHandling { mfaToken ->
                val result = smsMfaRepository.initialize(phoneNumber, session.accessToken, mfaToken).toResult()

                // The success value is dropped in favour of Unit, and a failure is logged with its
                // message and passed on unchanged.
                result.fold(
                    onSuccess = {
                        lanviraLogger.info("SMS MFA Enrollment: Code sent successfully")
                        Result.success(Unit)
                    },
                    onFailure = { error ->
                        lanviraLogger.error("SMS MFA Enrollment: Failed to send code - ${error.message}")
                        Result.failure(error)
                    },
                )
            }
        }
    }

    override suspend fun submit(code: String, phoneNumber: String): Result<LanviraUser> {
        lanviraLogger.info("SMS MFA Enrollment: Submitting verification code")

        return internalAuthManager.ensureAuthenticated { session ->
            val result = smsMfaRepository.enroll(phoneNumber, code, session.accessToken).toResult()

            // On success the steps run in order: delete the MFA token, clear the stored signer
            // key, then refresh the user. A refresh failure is returned as failure even though
            // enrollment succeeded. On refresh success the user comes from
            // internalAuthManager.lanviraUser, not from the refresh result.
            result.fold(
                onSuccess = {
                    lanviraLogger.info("SMS MFA Enrollment: Successfully enrolled")
                    mfaTokenRepository.deleteMfaToken()

                    userSignerKeyManager.clearStoredKey()
                    internalAuthManager.refreshUser().fold(
                        onSuccess = {
                            Result.success(internalAuthManager.lanviraUser)
                        },
                        onFailure = { err ->
                            Result.failure(err)
                        },
                    )
                },
                onFailure = { error ->
                    lanviraLogger.error("SMS MFA Enrollment: Failed - ${error.message}")
                    Result.failure(error)
                },
            )
        }
    }
}
