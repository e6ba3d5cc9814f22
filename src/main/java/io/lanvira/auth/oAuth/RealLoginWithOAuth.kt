/*
 * Runs a PKCE-protected OAuth browser round trip and hands its result to login, account linking or
 * account transfer, with unlink as a direct call that skips the browser. The login, link and
 * transfer paths go through oAuthAuthenticate, which creates a code verifier, its challenge and a
 * state code, asks the repository for an authorization URL, launches it, then suspends until
 * OAuthDataManager delivers the redirect URI. The redirect's code and state are parsed, and the
 * state must match the one generated for this attempt. Link and transfer run inside
 * ensureAuthenticated and pass the session's access token to URL generation, while login passes
 * null.
 */
package io.lanvira.auth.oAuth

import io.ktor.http.Url
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.TransferType
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLoginWithOAuth(
    private val oAuthHandler: OAuthHandler,
    private val pkceHelper: PKCEHelper,
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
    private val logger: LanviraLogger,
) : LoginWithOAuth {

    override suspend fun login(oAuthProvider: OAuthProvider, appUrlScheme: String): Result<LanviraUser> {
        // Any failure in the browser round trip ends login here, before InternalAuthManager is
        // contacted.
        val authParams = oAuthAuthenticate(oAuthProvider, appUrlScheme, null).getOrElse {
            return Result.failure(it)
        }

        logger.debug("OAuth redirect validated, completing authentication")
        val loginType = LoginType.OAuth(
            provider = authParams.provider,
            authorizationCode = authParams.authorizationCode,
            codeVerifier = authParams.codeVerifier,
            stateCode = authParams.stateCode,
        )

        return internalAuthManager.login(loginType)
    }

    override suspend fun link(
        oAuthProvider: OAuthProvider,
        appUrlScheme: String,
    ): Result<LanviraUser> {
        return internalAuthManager.ensureAuthenticated { session ->
            val authParams = oAuthAuthenticate(oAuthProvider, appUrlScheme, session.accessToken).getOrElse {
                // The labeled return leaves only the ensureAuthenticated lambda, so the failure
                // becomes the lambda's result instead of reaching linkAccount.
                return@ensureAuthenticated Result.failure(it)
            }

            logger.debug("OAuth redirect validated, completing account linking")
            val linkType = LinkType.OAuth(
                provider = authParams.provider,
                authorizationCode = authParams.authorizationCode,
                codeVerifier = authParams.codeVerifier,
                stateCode = authParams.stateCode,
            )

            internalAuthManager.linkAccount(linkType)
        }
    }

    override suspend fun unlink(
        oAuthProvider: OAuthProvider,
        subject: String,
    ): Result<LanviraUser> {
        // Unlink needs no browser step: it only requires an authenticated session and sends the
        // provider and subject.
        return internalAuthManager.ensureAuthenticated {
            val unlinkType = UnlinkAccountType.OAuth(provider = oAuthProvider, subject = subject)
            internalAuthManager.unlink(unlinkType)
        }
    }

    override suspend fun transferAccount(
        nonce: String,
        oAuthProvider: OAuthProvider,
        appUrlScheme: String,
    ): Result<LanviraUser> {
        return internalAuthManager.ensureAuthenticated { session ->
            val authParams = oAuthAuthenticate(oAuthProvider, appUrlScheme, session.accessToken).getOrElse {
                return@ensureAuthenticated Result.failure(it)
            }

            logger.debug("OAuth redirect validated, completing account transfer")
            val transferType = TransferType.OAuth(
                provider = authParams.provider,
                authorizationCode = authParams.authorizationCode,
                codeVerifier = authParams.codeVerifier,
                stateCode = authParams.stateCode,
                nonce = nonce,
            )

            // The logging inside also leaves the returned Result unchanged, so callers still see
            // the transfer's own success or error.
            internalAuthManager.transferAccount(transferType).also { result ->
                result.onSuccess {
                    logger.internal("OAuth transfer: Succeeded")
                }.onFailure { error ->
                    logger.error("OAuth transfer: Failed - ${error.message}")
                }
            }
        }
    }

    private suspend fun oAuthAuthenticate(
        oAuthProvider: OAuthProvider,
        appUrlScheme: String,
        authToken: String?,
    ): Result<OAuthAuthenticateParams> {
        // An empty scheme is rejected before any PKCE values are generated or the repository is
        // called.
        if (appUrlScheme.isEmpty()) {
            logger.error("OAuth failed: App URL scheme not provided")
            return Result.failure(AuthenticationException("App URL scheme must be provided"))
        }

        // The verifier stays local and goes out only later, with the authorization code; the URL
        // request carries just the derived challenge.
        val codeVerifier = pkceHelper.generateCodeVerifier()
        val codeChallenge = pkceHelper.deriveCodeChallenge(codeVerifier)
        val stateCode = pkceHelper.generateStateCode()

        // Whatever error the repository or launch produced is replaced here by a generic
        // AuthenticationException.
        prepareAndLaunchInternal(oAuthProvider, appUrlScheme, codeChallenge, stateCode, authToken).onFailure {
            logger.error("Failed to launch OAuth browser")
            return Result.failure(AuthenticationException("Failed to launch OAuth browser"))
        }

        // Suspends until the custom tab result arrives; a failure from it is passed through
        // unchanged.
        val redirectUri = OAuthDataManager.awaitCustomTabResult().getOrElse {
            return Result.failure(it)
        }

        val redirectParams = extractOAuthRedirectParamsOrNull(redirectUri)
        if (redirectParams == null) {
            logger.error("OAuth redirect missing required parameters")
            return Result.failure(
                AuthenticationException("Invalid OAuth redirect - missing required parameters"),
            )
        }

        // If this attempt generated "abc" but the redirect carries "xyz", the redirect belongs to
        // another attempt and is rejected.
        if (redirectParams.state != stateCode) {
            logger.error("OAuth state mismatch")
            return Result.failure(AuthenticationException("OAuth state mismatch"))
        }

        val authParams = OAuthAuthenticateParams(
            provider = oAuthProvider,
            authorizationCode = redirectParams.code,
            codeVerifier = codeVerifier,
            stateCode = redirectParams.state,
        )

        return Result.success(authParams)
    }

    private suspend fun prepareAndLaunchInternal(
        oAuthProvider: OAuthProvider,
        appUrlScheme: String,
        codeChallenge: String,
        stateCode: String,
        authToken: String?,
    ): Result<Unit> {
        val redirectUri = if (!appUrlScheme.contains("://")) "$appUrlScheme://" else appUrlScheme
        val request = OAuthInitRequest(
            provider = oAuthProvider,
            redirectTo = redirectUri,
            codeChallenge = codeChallenge,
            stateCode = stateCode,
        )

        // The browser is launched only after URL generation succeeds, and success is reported once
        // launchAuthFlow returns without its outcome being checked.
        return authRepository.generateOAuthUrl(request, authToken).toResult().fold(
            onSuccess = { response ->
                oAuthHandler.launchAuthFlow(response.url, oAuthProvider)
                Result.success(Unit)
            },
            onFailure = { error ->
                Result.failure(error)
            },
        )
    }

    private fun extractOAuthRedirectParamsOrNull(url: String): OAuthRedirectQueryParams? {
        if (url.isEmpty()) {
            return null
        }

        return try {
            // Parse URL and extract query parameters using Ktor Parameters
            val parameters = Url(url).parameters

            // Both query keys must be present; if either is missing the function returns null,
            // which the caller reports as missing parameters.
            val code = parameters["lanvira_oauth_code"]

            val state = parameters["lanvira_oauth_state"]

            if (code != null && state != null) {
                OAuthRedirectQueryParams(code, state)
            } else {
                null
            }
        } catch (e: Exception) {
            // A string that Ktor's Url cannot parse is treated the same as one lacking the
            // required parameters.
            null
        }
    }
}
