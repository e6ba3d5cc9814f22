package io.lanvira.auth

/**
 * HTTP status codes for which session refresh errors are cacheable.
 */
internal val SESSION_REFRESH_CACHEABLE_CODES = setOf(400, 401, 403)
