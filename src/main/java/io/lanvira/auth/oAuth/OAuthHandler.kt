/*
 * Declares one callback that takes an authorization URL and its OAuth provider.
 */
package io.lanvira.auth.oAuth

interface OAuthHandler {
    fun launchAuthFlow(
        authUrl: String,
        provider: OAuthProvider,
    )
}
