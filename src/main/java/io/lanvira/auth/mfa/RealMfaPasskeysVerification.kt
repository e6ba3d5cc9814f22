/*
 * Runs a passkey MFA check inside an authenticated session, in four steps. It fetches
 * authentication options for the relying party from the server and serializes them to JSON for the
 * passkey handler. It then parses the handler's JSON reply and sends the parsed response back to
 * the server for verification. On success, the token the server returns is saved in the MFA token
 * repository. Each step's failure is logged and returned at once, which ends the flow, and only a
 * failed server verification also deletes the stored token.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.PasskeyAuthenticationResponse
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Inject

/**
 * Real implementation of [MfaPasskeysVerification].
 *
 * This implementation prompts the user for a passkey and verifies it with the server,
 * saving the returned MFA token.
 */
@Inject
internal class RealMfaPasskeysVerification(
    private val internalAuthManager: InternalAuthManager,
    private val passkeyMfaRepository: PasskeyMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val passkeyHandler: PasskeyHandler,
    private val lanviraLogger: LanviraLogger,
) : MfaPasskeysVerification {

    /**
     * One configuration serves both directions: explicitNulls = false leaves null properties out
     * when encoding the options. ignoreUnknownKeys lets the handler's reply carry fields that
     * PasskeyAuthenticationResponse does not declare without failing the decode.
     */
    private val json = Json {
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    override suspend fun submit(relyingParty: String): Result<Unit> {
        lanviraLogger.info("Passkey MFA Verification: Starting verification")

        return internalAuthManager.ensureAuthenticated { session ->
            // Get authentication options from server
            lanviraLogger.debug("Passkey MFA Verification: Getting authentication options")
            val optionsResult = passkeyMfaRepository.initialize(
                relyingParty = relyingParty,
                accessToken = session.accessToken,
            ).toResult()
            optionsResult.exceptionOrNull()?.let { error ->
                lanviraLogger.error("Passkey MFA Verification: Failed to get authentication options - ${error.message}")
                return@ensureAuthenticated Result.failure(error)
            }
            // This cannot throw, because a failure already returned above.
            val options = optionsResult.getOrThrow()

            // Prompt user for passkey credential
            lanviraLogger.debug("Passkey MFA Verification: Prompting for passkey credential")
            // The passkey handler takes the options only as a JSON string, so they are encoded
            // first.
            val optionsJson = json.encodeToString(AuthenticationOptions.serializer(), options)
            val credentialResult = passkeyHandler.getCredential(optionsJson)
            credentialResult.exceptionOrNull()?.let { error ->
                lanviraLogger.error("Passkey MFA Verification: Failed to retrieve passkey - ${error.message}")
                return@ensureAuthenticated Result.failure(error)
            }
            val credentialResponseJson = credentialResult.getOrThrow()
            // runCatching turns malformed or mismatched JSON into a failed Result instead of an
            // exception escaping the block.
            val credentialResponse = runCatching {
                json.decodeFromString<PasskeyAuthenticationResponse>(credentialResponseJson)
            }.getOrElse { error ->
                lanviraLogger.error("Passkey MFA Verification: Failed to parse passkey response - ${error.message}")
                return@ensureAuthenticated Result.failure(error)
            }

            // Verify with server to get MFA token
            lanviraLogger.debug("Passkey MFA Verification: Verifying credential with server")
            val verifyResult = passkeyMfaRepository.verify(
                credentialResponse = credentialResponse,
                relyingParty = relyingParty,
                accessToken = session.accessToken,
            ).toResult()
            verifyResult.exceptionOrNull()?.let { error ->
                lanviraLogger.error("Passkey MFA Verification: Failed - ${error.message}")
                // Clearing any previously saved token means a rejected verification leaves no MFA
                // token stored.
                mfaTokenRepository.deleteMfaToken()
                return@ensureAuthenticated Result.failure(error)
            }

            val response = verifyResult.getOrThrow()
            lanviraLogger.info("Passkey MFA Verification: Verification successful")
            lanviraLogger.internal("Passkey MFA Verification: Saving MFA token")

            // Save MFA token
            mfaTokenRepository.saveMfaToken(response.token)

            // The token is not handed to the caller; callers get only success, and the token is
            // read back from the repository.
            return@ensureAuthenticated Result.success(Unit)
        }
    }
}
