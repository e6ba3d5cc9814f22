package io.lanvira.auth.oAuth

import io.lanvira.auth.LanviraUser

/**
 * Login with oauth APIs.
 */
interface LoginWithOAuth {
    /**
     * Authenticate a user using OAuth via native redirect. The app url scheme is required to redirect back to the app.
     */
    suspend fun login(
        oAuthProvider: OAuthProvider,
        appUrlScheme: String,
    ): Result<LanviraUser>

    /**
     * Link an OAuth account to the current user via native redirect. The app url scheme is required to redirect back to the app.
     */
    suspend fun link(
        oAuthProvider: OAuthProvider,
        appUrlScheme: String,
    ): Result<LanviraUser>

    /**
     * Transfer an OAuth account using the given nonce via native redirect. The app url scheme is required to redirect back to the app.
     */
    suspend fun transferAccount(
        nonce: String,
        oAuthProvider: OAuthProvider,
        appUrlScheme: String,
    ): Result<LanviraUser>

    /**
     * Unlink the OAuth account with the given subject from the current user.
     */
    suspend fun unlink(
        oAuthProvider: OAuthProvider,
        subject: String,
    ): Result<LanviraUser>
}
