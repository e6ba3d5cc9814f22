/*
 * Tells the caller what to do with stored session tokens: replace them, clear them, or keep them
 * while carrying returned values.
 */
package io.lanvira.auth.session.internal

internal sealed interface SessionUpdateAction {

    data class Set(val authSessionResponseTokens: AuthSessionResponseTokens) : SessionUpdateAction

    data object Clear : SessionUpdateAction

    data class Ignore(
        val accessToken: String? = null,
        val refreshToken: String? = null,
        val identityToken: String? = null,
    ) : SessionUpdateAction
}
