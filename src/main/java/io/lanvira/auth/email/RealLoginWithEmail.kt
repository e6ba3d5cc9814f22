/*
 * Handles email OTP authentication. sendCode asks the repository to send a code and, on success,
 * remembers the address, so loginWithCode and linkWithCode may omit the email afterward. Login,
 * link, update, unlink and transfer are passed to the internal auth manager as typed requests.
 * Unlink runs inside ensureAuthenticated, and failures of send and transfer are logged.
 */
package io.lanvira.auth.email

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.TransferType
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLoginWithEmail(
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
    private val lanviraLogger: LanviraLogger,
) : LoginWithEmail {

    /**
     * Holds the address from the last successful sendCode; a failed send leaves the earlier value
     * in place, and nothing here clears it.
     */
    private var emailOtpSentTo: String? = null

    override suspend fun sendCode(email: String): Result<Unit> {
        val requestType = OtpRequestType.Email(email = email)
        val result = authRepository.sendOtp(otpRequestType = requestType).toResult()
        if (result.isSuccess) {
            emailOtpSentTo = email
        }
        // The failure is logged and still returned to the caller unchanged.
        result.exceptionOrNull()?.let { error ->
            lanviraLogger.error("Error sending OTP: ${error.message}")
        }
        return result
    }

    override suspend fun loginWithCode(code: String, email: String?): Result<LanviraUser> {
        // An explicit email takes priority over the remembered one; if both are null, the call
        // fails before reaching the manager.
        val emailToLogin = email ?: emailOtpSentTo

        if (emailToLogin == null) {
            return Result.failure(AuthenticationException("Email address not specified."))
        }

        return internalAuthManager.login(LoginType.Email(emailAddress = emailToLogin, code = code))
    }

    override suspend fun linkWithCode(code: String, email: String?): Result<LanviraUser> {
        val emailToLink = email ?: emailOtpSentTo

        if (emailToLink == null) {
            return Result.failure(AuthenticationException("Email address not specified."))
        }

        return internalAuthManager.linkAccount(LinkType.Email(emailAddress = emailToLink, code = code))
    }

    /**
     * Unlike login and link, update needs an explicit email and ignores the remembered address.
     */
    override suspend fun updateWithCode(code: String, email: String): Result<Unit> {
        return internalAuthManager.updateAccount(LoginType.Email(email, code))
    }

    override suspend fun unlink(email: String): Result<LanviraUser> {
        // The manager's unlink call runs inside ensureAuthenticated's block rather than directly.
        return internalAuthManager.ensureAuthenticated {
            internalAuthManager.unlink(UnlinkAccountType.Email(email))
        }
    }

    override suspend fun transferWithCode(nonce: String, code: String, email: String): Result<LanviraUser> {
        val result = internalAuthManager.transferAccount(
            TransferType.Email(email, code, nonce)
        )

        result.onSuccess {
            lanviraLogger.internal("Email transfer: Succeeded")
        }.onFailure { error ->
            lanviraLogger.error("Email transfer: Failed - ${error.message}")
        }

        return result
    }
}
