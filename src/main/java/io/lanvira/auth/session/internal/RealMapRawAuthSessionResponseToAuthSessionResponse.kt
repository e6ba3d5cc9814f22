/*
 * Converts a raw backend session response into an AuthSessionResponse. It decides what should
 * happen to the stored tokens and maps any user payload through toInternalLanviraUser. The action
 * string is matched case-insensitively. Any case that cannot be carried out falls back to Clear
 * after an error is logged.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.session.RawAuthSessionResponse
import io.lanvira.logging.LanviraLogger
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMapRawAuthSessionResponseToAuthSessionResponse(
    private val logger: LanviraLogger,
) : MapRawAuthSessionResponseToAuthSessionResponse {

    override fun invoke(rawAuthSessionResponse: RawAuthSessionResponse, loginMethod: LoginMethod): AuthSessionResponse {
        val authSessionResponseTokens = rawAuthSessionResponse.toAuthSessionResponseTokensOrNull()
        // Example: action "SET" with token "a" and an empty refresh token gives null tokens, so an
        // error is logged and the result is Clear.
        val sessionUpdateAction = when (rawAuthSessionResponse.sessionUpdateAction.lowercase()) {
            "set" -> {
                if (authSessionResponseTokens == null) {
                    logger.error("Lanvira backend failed to return session tokens. Please reach out to customer support.")
                    SessionUpdateAction.Clear
                } else {
                    SessionUpdateAction.Set(authSessionResponseTokens)
                }
            }
            "clear" -> SessionUpdateAction.Clear
            "ignore" -> SessionUpdateAction.Ignore(
                accessToken = rawAuthSessionResponse.token,
                refreshToken = rawAuthSessionResponse.refreshToken,
                identityToken = rawAuthSessionResponse.identityToken,
            )
            else -> {
                logger.error("Unexpected session update action received. Please reach out to customer support.")
                SessionUpdateAction.Clear
            }
        }

        return AuthSessionResponse(
            user = rawAuthSessionResponse.user?.toInternalLanviraUser(),
            sessionUpdateAction = sessionUpdateAction,
            loginMethod = loginMethod,
        )
    }

    private fun RawAuthSessionResponse.toAuthSessionResponseTokensOrNull(): AuthSessionResponseTokens? {
        // Both the token and the refresh token must be non-empty, while identityToken may be null.
        // The isNullOrEmpty checks also let the compiler treat both as non-null below.
        if (token.isNullOrEmpty()) {
            return null
        }
        if (refreshToken.isNullOrEmpty()) {
            return null
        }

        return AuthSessionResponseTokens(
            token = token,
            refreshToken = refreshToken,
            identityToken = identityToken,
        )
    }
}
