package io.lanvira.auth

/**
 * Raised when the backend answered a session request by asking for the session to be cleared.
 */
class SessionClearedException(message: String) : AuthenticationException(message)
