/*
 * Runs the passkey signup, login, link and unlink flows against the auth server. Signup and link
 * fetch registration options, pass them as JSON to the platform passkey handler through
 * createPasskeyCredential, and hand the parsed credential to the internal auth manager; login does
 * the same with authentication options and getCredential. Each step logs a failure and returns its
 * Result right away, so a later step runs only if the earlier ones succeeded. Link and unlink run
 * inside ensureAuthenticated to get the session's access token. One Json instance does all
 * encoding and decoding.
 */
package io.lanvira.auth.passkey

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.mfa.withMfaHandling
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Inject

/**
 * The MFA manager is held as a Lazy, so it is only resolved when unlink first reads its value.
 */
@Inject
internal class RealLoginWithPasskey(
    val authRepository: AuthRepository,
    val internalAuthManager: InternalAuthManager,
    private val passkeyHandler: PasskeyHandler,
    val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>,
    val mfaTokenRepository: MfaTokenRepository,
) : LoginWithPasskey {
    /**
     * explicitNulls = false leaves null option fields out of the JSON sent to the handler instead
     * of writing them as null, and ignoreUnknownKeys lets the handler's response hold fields the
     * response classes do not declare without decoding throwing.
     */
    private val json = Json {
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    override suspend fun signup(
        relyingParty: String,
        displayName: String,
    ): Result<LanviraUser> {
        lanviraLogger.debug("PasskeyAuth: Generating signup challenge")
        val optionsResult = authRepository.generatePasskeySignupOptions(relyingParty).toResult()

        // The return inside onFailure leaves signup itself, which works because onFailure is
        // inline; as a result the getOrThrow below never sees a failure.
        optionsResult.onFailure { err ->
            lanviraLogger.error("PasskeyAuth: Failed to generate signup options - ${err.message}")
            return Result.failure(err)
        }
        val options = optionsResult.getOrThrow()

        lanviraLogger.debug("PasskeyAuth: Creating passkey credential")
        // The caller's displayName replaces the user display name in the server's options before
        // the credential is created.
        val credentialResult = createPasskeyCredential(options, displayName, "signup")

        credentialResult.onFailure { error ->
            return Result.failure(error)
        }
        val response = credentialResult.getOrThrow()

        lanviraLogger.debug("PasskeyAuth: Submitting credential to server")
        lanviraLogger.debug("PasskeyAuth: Credential = $response")
        // The user comes from the internal auth manager; its result is only logged here and
        // returned unchanged.
        val result = internalAuthManager.login(LoginType.PasskeyRegistration(response, relyingParty))

        result
            .onSuccess { user -> lanviraLogger.debug("PasskeyAuth: Signup successful for user ${user.id}") }
            .onFailure { err -> lanviraLogger.error("PasskeyAuth: Signup failed - ${err.message}") }

        return result
    }

    override suspend fun login(relyingParty: String): Result<LanviraUser> {
        lanviraLogger.debug("PasskeyAuth: Generating login challenge")
        val optionsResult = authRepository.generatePasskeyAuthenticationOptions(relyingParty).toResult()

        optionsResult.onFailure { err ->
            lanviraLogger.error("PasskeyAuth: Failed to generate login options - ${err.message}")
            return Result.failure(err)
        }
        val options = optionsResult.getOrThrow()

        lanviraLogger.debug("PasskeyAuth: Retrieving passkey credential")
        // Unlike registration, the authentication options reach the handler unchanged, with no
        // display name override.
        val optionsJson = json.encodeToString(options)
        val credentialResult = passkeyHandler.getCredential(optionsJson)

        credentialResult.onFailure { err ->
            lanviraLogger.error("PasskeyAuth: Failed to retrieve passkey - ${err.message}")
            return Result.failure(err)
        }
        val credentialJson = credentialResult.getOrThrow()

        // Catching Throwable turns any decoding error, such as a malformed or incomplete handler
        // response, into a failed Result instead of an exception thrown out of login.
        val response = try {
            json.decodeFromString<PasskeyAuthenticationResponse>(credentialJson)
        } catch (e: Throwable) {
            lanviraLogger.error("PasskeyAuth: Failed to parse passkey response - ${e.message}")
            return Result.failure(e)
        }

        lanviraLogger.debug("PasskeyAuth: Submitting credential to server")
        // The challenge sent with the credential is taken from the same options object that was
        // encoded for the handler above.
        val result = internalAuthManager.login(
            LoginType.PasskeyAuthentication(
                credential = response,
                challenge = options.challenge,
                relyingParty = relyingParty,
            ),
        )

        result
            .onSuccess { user -> lanviraLogger.debug("PasskeyAuth: Login successful for user ${user.id}") }
            .onFailure { error -> lanviraLogger.error("PasskeyAuth: Login failed - ${error.message}") }

        return result
    }

    /**
     * ensureAuthenticated supplies the session, and the block's Result becomes link's result;
     * return@ensureAuthenticated leaves only the block, not link.
     */
    override suspend fun link(
        relyingParty: String,
        displayName: String,
    ): Result<LanviraUser> = internalAuthManager.ensureAuthenticated { session ->
        lanviraLogger.debug("PasskeyAuth: Generating link challenge")
        // Unlike signup, the options request carries the session's access token.
        val optionsResult = authRepository
            .generatePasskeyLinkOptions(relyingParty, session.accessToken)
            .toResult()

        optionsResult.onFailure { err ->
            lanviraLogger.error("PasskeyAuth: Failed to generate link options - ${err.message}")
            return@ensureAuthenticated Result.failure(err)
        }
        val options = optionsResult.getOrThrow()

        lanviraLogger.debug("PasskeyAuth: Creating passkey credential for linking")
        val credentialResult = createPasskeyCredential(options, displayName, "linking")

        credentialResult.onFailure { error ->
            return@ensureAuthenticated Result.failure(error)
        }
        val response = credentialResult.getOrThrow()

        lanviraLogger.debug("PasskeyAuth: Linking credential to user account")
        // The credential is attached through linkAccount rather than login, so it joins the
        // account of the current session.
        val result = internalAuthManager.linkAccount(LinkType.Passkey(response, relyingParty))

        result
            .onSuccess { user -> lanviraLogger.debug("PasskeyAuth: Link successful for user ${user.id}") }
            .onFailure { error -> lanviraLogger.error("PasskeyAuth: Link failed - ${error.message}") }

        return@ensureAuthenticated result
    }

    override suspend fun unlink(
        credentialId: String,
        removeAsMfa: Boolean,
    ): Result<LanviraUser> {
        lanviraLogger.info("PasskeyAuth: Starting passkey unlink")
        // Each failure along the way, whether from the MFA-wrapped call or from refreshing the
        // user, is returned as a failed Result.
        return internalAuthManager.ensureAuthenticated { session ->
            lazyMfaManager.value.withMfaHandling {
                // The it passed last is the value withMfaHandling gives its block; removeAsMfa is
                // forwarded as the caller gave it.
                authRepository
                    .unlinkPasskey(credentialId, removeAsMfa, session.accessToken, it)
                    .toResult()
            }.fold(
                // The session's user is refreshed so it no longer lists the passkey.
                onSuccess = { internalAuthManager.refreshUser().map { internalAuthManager.lanviraUser } },
                onFailure = { Result.failure(it) },
            )
        }
    }

    /**
     * Creates a passkey credential for the given registration options.
     *
     * @param options The server-provided registration options.
     * @param displayName Optional display name to override the user's display name (pass null to keep original).
     * @param errorContext Short description used in log messages (e.g. "signup", "linking").
     * @return [Result.success] with the parsed [PasskeyRegistrationResponse] on success,
     *   or [Result.failure] if credential creation or parsing fails.
     */
    private suspend fun createPasskeyCredential(
        options: RegistrationOptions,
        displayName: String?,
        errorContext: String,
    ): Result<PasskeyRegistrationResponse> {
        // A null displayName keeps the options unchanged; signup and link both pass a non-null
        // String, so for them the copy always runs.
        val optionsToUse = if (displayName != null) {
            options.copy(user = options.user.copy(displayName = displayName))
        } else {
            options
        }

        // The handler takes and returns JSON strings, so the options are encoded first and the
        // reply is decoded only after the handler call succeeds.
        val credentialResult = passkeyHandler.createCredential(json.encodeToString(optionsToUse))

        credentialResult.onFailure { err ->
            lanviraLogger.error("PasskeyAuth: Failed to create passkey for $errorContext - ${err.message}")
            return Result.failure(err)
        }
        val responseJson = credentialResult.getOrThrow()

        // Parse errors are logged with errorContext, so a signup failure and a linking failure can
        // be told apart in the logs.
        return try {
            Result.success(json.decodeFromString<PasskeyRegistrationResponse>(responseJson))
        } catch (e: Throwable) {
            lanviraLogger.error("PasskeyAuth: Failed to parse passkey response for $errorContext - ${e.message}")
            Result.failure(e)
        }
    }
}
