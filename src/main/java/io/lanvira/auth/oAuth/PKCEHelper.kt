package io.lanvira.auth.oAuth

/**
 * Creates the PKCE verifier and challenge and the state code of an OAuth attempt.
 */
interface PKCEHelper {
    fun generateCodeVerifier(): String

    fun deriveCodeChallenge(codeVerifier: String): String

    fun generateStateCode(): String
}
