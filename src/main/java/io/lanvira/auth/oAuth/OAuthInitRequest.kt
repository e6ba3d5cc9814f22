package io.lanvira.auth.oAuth

/**
 * Input of the OAuth URL request; [redirectTo] is where the provider sends the user back.
 */
internal data class OAuthInitRequest(
    val provider: OAuthProvider,
    val redirectTo: String,
    val codeChallenge: String,
    val stateCode: String,
)
