/*
 * Enrolls the signed-in user in TOTP-based MFA. generateSecret asks the repository for a TOTP
 * secret and its auth URL, and submit sends the user's code to complete enrollment. Both run
 * inside ensureAuthenticated and pass the session's access token. Only generateSecret also goes
 * through MfaManager.withMfaHandling, which hands it an MFA token for the request. After a
 * successful submit, the stored MFA token and signer key are cleared and the user is refreshed.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import io.lanvira.wallet.UserSignerKeyManager
import me.tatarka.inject.annotations.Inject

/**
 * MfaManager is injected as Lazy and is resolved only when generateSecret first reads
 * lazyMfaManager.value.
 */
@Inject
internal class RealMfaTotpEnrollment(
  private val internalAuthManager: InternalAuthManager,
  private val totpMfaRepository: TotpMfaRepository,
  private val mfaTokenRepository: MfaTokenRepository,
  private val userSignerKeyManager: UserSignerKeyManager,
  private val lanviraLogger: LanviraLogger,
  private val lazyMfaManager: Lazy<MfaManager>,
) : MfaTotpEnrollment {
  /**
   * Repository errors are logged and returned as a failed Result rather than thrown, and success
   * wraps the response's secret and auth URL in a TotpSecret.
   */
  override suspend fun generateSecret(): Result<TotpSecret> {
    lanviraLogger.info("TOTP MFA Enrollment: Generating TOTP secret")
    return internalAuthManager.ensureAuthenticated { session ->
      lazyMfaManager.value.withMfaHandling { mfaToken ->
        totpMfaRepository.initialize(
          session.accessToken,
          mfaToken,
        ).toResult().fold(
          onSuccess = { response ->
            lanviraLogger.info("TOTP MFA Enrollment: Secret generation successful")
            Result.success(
              TotpSecret(
                response.totpSecret,
                response.totpAuthUrl,
              )
            )
          },
          onFailure = { error ->
            lanviraLogger.error("TOTP MFA Enrollment: Failed to generate secret - ${error.message}")
            Result.failure(error)
          },
        )
      }
    }
  }

  /**
   * The returned user is read from lanviraUser only after refreshUser succeeds. If the refresh
   * fails, that failure is returned, even though enrollment itself succeeded and the MFA state was
   * already cleared.
   */
  override suspend fun submit(code: String): Result<LanviraUser> {
    lanviraLogger.info("TOTP MFA Enrollment: Submitting verification code")
    return internalAuthManager.ensureAuthenticated { session ->
      totpMfaRepository.enroll(
        code,
        session.accessToken,
      ).toResult().fold(
        onSuccess = {
          lanviraLogger.info("TOTP MFA Enrollment: Successfully enrolled")

          // Clean up MFA state after successful enrollment.
          mfaTokenRepository.deleteMfaToken()
          userSignerKeyManager.clearStoredKey()

          // Refresh the user and return the updated one
          internalAuthManager.refreshUser().map { internalAuthManager.lanviraUser }
        },
        onFailure = { error ->
          lanviraLogger.error("TOTP MFA Enrollment: Failed - ${error.message}")
          Result.failure(error)
        },
      )
    }
  }
}
