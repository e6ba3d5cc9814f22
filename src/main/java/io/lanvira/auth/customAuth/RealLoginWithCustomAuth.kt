/*
 * Logs in with a token from a caller-supplied suspend provider: setTokenProvider keeps it here and
 * hands it to the internal auth manager, and loginWithCustomAccessToken later invokes it and
 * submits the token as a custom access token login.
 */
package io.lanvira.auth.customAuth

import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLoginWithCustomAuth(
    private val internalAuthManager: InternalAuthManager
) : LoginWithCustomAuth {

    private var tokenProvider: (suspend () -> String?)? = null

    override fun setTokenProvider(tokenProvider: (suspend () -> String?)) {
        this.tokenProvider = tokenProvider
        internalAuthManager.setTokenProvider(tokenProvider)
    }

    override suspend fun loginWithCustomAccessToken(): Result<LanviraUser> {
        // If setTokenProvider was never called, this fails at once and the auth manager is never
        // reached.
        val provider = tokenProvider ?: return Result.failure(
            CustomAuthException(
                "Token provider must be set before calling loginWithCustomAccessToken."
            )
        )

        val accessToken = provider.invoke()

        // A null token ends in a failed result, and the manager's login is not called.
        if (accessToken == null) {
            return Result.failure(
                exception = CustomAuthException(
                    message = "Access token retrieved from token provider is null, logging user out."
                )
            )
        } else {
            return internalAuthManager.login(LoginType.CustomAccessToken(accessToken))
        }
    }
}
