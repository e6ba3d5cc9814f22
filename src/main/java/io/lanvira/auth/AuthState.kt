package io.lanvira.auth

/**
 * Public auth state. Only Authenticated carries the user.
 */
sealed interface AuthState {
    data object NotReady : AuthState

    data object Unauthenticated : AuthState

    data class Authenticated(val user: LanviraUser) : AuthState

    /**
     * A prior session exists but could not be confirmed yet, e.g. because the device is offline.
     */
    data object AuthenticatedUnverified : AuthState
}
