package io.lanvira.auth.session.internal

/**
 * Tokens of a session the backend asked to set; [token] is the access token.
 */
internal data class AuthSessionResponseTokens(
    val token: String,
    val refreshToken: String,
    val identityToken: String?,
)
