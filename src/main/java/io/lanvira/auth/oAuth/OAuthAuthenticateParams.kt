package io.lanvira.auth.oAuth

/**
 * What a finished browser round trip yields for the authenticate, link or transfer call.
 */
internal data class OAuthAuthenticateParams(
    val provider: OAuthProvider,
    val authorizationCode: String,
    val codeVerifier: String,
    val stateCode: String,
)

/**
 * The code and state query parameters of the OAuth redirect.
 */
internal data class OAuthRedirectQueryParams(
    val code: String,
    val state: String,
)
