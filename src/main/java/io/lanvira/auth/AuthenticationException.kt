package io.lanvira.auth

/**
 * Base exception for failed sign-in and account operations.
 */
open class AuthenticationException(message: String) : Exception(message)
