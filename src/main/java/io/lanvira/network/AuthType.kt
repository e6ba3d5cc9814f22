package io.lanvira.network

/**
 * How a request is authorized: not at all, or with a Bearer access token.
 */
sealed interface AuthType {
    data object None : AuthType

    data class Authorization(val accessToken: String) : AuthType
}
