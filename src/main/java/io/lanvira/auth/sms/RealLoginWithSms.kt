/*
 * Implements SMS one-time-code authentication by handing each operation to AuthRepository or
 * InternalAuthManager and returning their Result. A successful sendCode remembers the number, so a
 * later loginWithCode without a number reuses it. Sending and transfer failures are logged before
 * the Result is returned.
 */
package io.lanvira.auth.sms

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
internal class RealLoginWithSms(
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
    private val lanviraLogger: LanviraLogger,
) : LoginWithSms {

    /**
     * Set only by a successful sendCode and never cleared in this class; each later successful
     * send overwrites it.
     */
    private var phoneNumberOtpSentTo: String? = null

    override suspend fun sendCode(phoneNumber: String): Result<Unit> {
        val result = authRepository.sendOtp(
            otpRequestType = OtpRequestType.Phone(phoneNumber),
        ).toResult()

        // Recording only on success keeps a failed send from replacing an earlier good number.
        if (result.isSuccess) {
            phoneNumberOtpSentTo = phoneNumber
        }

        result.exceptionOrNull()?.let {
            lanviraLogger.error("Error sending OTP: ${it.message}")
        }

        return result
    }

    override suspend fun loginWithCode(code: String, phoneNumber: String?): Result<LanviraUser> {
        // An explicit phoneNumber wins over the remembered one; if both are null, a failure with
        // AuthenticationException is returned and the manager is not called.
        val number = phoneNumber ?: phoneNumberOtpSentTo

        ?: return Result.failure(
            exception = AuthenticationException("Phone number not specified."),
        )

        return internalAuthManager.login(LoginType.Sms(number, code))
    }

    override suspend fun linkWithCode(code: String, phoneNumber: String): Result<LanviraUser> {
        return internalAuthManager.linkAccount(LinkType.Sms(phoneNumber, code))
    }

    override suspend fun updateWithCode(code: String, phoneNumber: String): Result<Unit> {
        // Builds a LoginType.Sms rather than a LinkType, and the call yields Unit instead of a
        // user.
        return internalAuthManager.updateAccount(LoginType.Sms(phoneNumber, code))
    }

    override suspend fun unlink(phoneNumber: String): Result<LanviraUser> {
        // The unlink request is passed as a block to ensureAuthenticated, and that call's Result
        // is returned as the method's result.
        return internalAuthManager.ensureAuthenticated {
            internalAuthManager.unlink(UnlinkAccountType.Sms(phoneNumber))
        }
    }

    override suspend fun transferWithCode(
        nonce: String,
        code: String,
        phoneNumber: String,
    ): Result<LanviraUser> {
        val result = internalAuthManager.transferAccount(
            transferType = TransferType.Sms(
                phoneNumber = phoneNumber,
                code = code,
                nonce = nonce,
            ),
        )

        // Success and failure are logged on separate paths; the result itself passes through
        // unchanged.
        if (result.isSuccess) {
            lanviraLogger.`internal`("SMS transfer: Succeeded")
        }

        result.exceptionOrNull()?.let {
            lanviraLogger.error("SMS transfer: Failed - ${it.message}")
        }

        return result
    }
}
