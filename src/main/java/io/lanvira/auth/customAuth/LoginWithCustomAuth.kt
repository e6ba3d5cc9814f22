package io.lanvira.auth.customAuth

import io.lanvira.auth.LanviraUser

/**
 * Login with an access token from the app's own auth provider.
 */
interface LoginWithCustomAuth {
    /**
     * The provider is asked for a token at each login and whenever the session must be renewed.
     */
    fun setTokenProvider(tokenProvider: (suspend () -> String?))

    suspend fun loginWithCustomAccessToken(): Result<LanviraUser>
}
