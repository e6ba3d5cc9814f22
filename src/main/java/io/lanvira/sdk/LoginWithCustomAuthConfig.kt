package io.lanvira.sdk

/**
 * Custom authentication set up at start.
 *
 * @property tokenProvider Returns the app's current access token from its own auth provider, or
 * null when the user is signed out there.
 */
data class LoginWithCustomAuthConfig(
    val tokenProvider: suspend () -> String?,
)
