/*
 * Checks a TOTP code for the current session and keeps the resulting MFA token. On success, the
 * token from the response is saved through MfaTokenRepository. On failure, any stored token is
 * deleted, so no earlier token remains after a rejected code.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMfaTotpVerification(
  private val internalAuthManager: InternalAuthManager,
  private val totpMfaRepository: TotpMfaRepository,
  private val mfaTokenRepository: MfaTokenRepository,
  private val lanviraLogger: LanviraLogger,
) : MfaTotpVerification {
  /**
   * The token is not returned to the caller, and success only signals that it is now stored.
   * Errors are logged and returned as a failed Result.
   */
  override suspend fun submit(code: String): Result<Unit> {
    lanviraLogger.info("TOTP MFA Verification: Verifying code")
    return internalAuthManager.ensureAuthenticated { session ->
      totpMfaRepository.verify(
        code,
        session.accessToken,
      ).toResult().fold(
        onSuccess = { response ->
          lanviraLogger.info("TOTP MFA Verification: Verification successful")
          lanviraLogger.internal("TOTP MFA Verification: Saving MFA token")
          mfaTokenRepository.saveMfaToken(response.token)
          Result.success(Unit)
        },
        onFailure = { error ->
          lanviraLogger.error("TOTP MFA Verification: Failed - ${error.message}")
          mfaTokenRepository.deleteMfaToken()
          Result.failure(error)
        },
      )
    }
  }
}
