package io.lanvira.auth

import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.network.ApiResult

/**
 * HTTP status codes for which session refresh errors are cacheable.
 */
internal val SESSION_REFRESH_CACHEABLE_CODES = setOf(400, 401, 403)

/**
 * Refreshes a session; concurrent refreshes of the same tokens share one request.
 */
internal interface AuthRefreshService {
    suspend fun refreshSession(
        authToken: String,
        refreshToken: String,
        currentLoginMethod: LoginMethod,
    ): ApiResult<AuthSessionResponse>
}

/**
 * The token pair a refresh was requested for; the key of the shared refresh tasks.
 */
internal data class AuthTokens(val accessToken: String, val refreshToken: String)
