package io.lanvira.auth.internal

/**
 * Auth state inside the SDK. NotReady lasts until the prior session has been restored or ruled out.
 */
internal sealed interface InternalAuthState {
    data object NotReady : InternalAuthState

    data object Unauthenticated : InternalAuthState

    /**
     * Persisted tokens exist but the session could not be confirmed with the backend yet.
     */
    data object AuthenticatedUnverified : InternalAuthState

    data class Authenticated(val session: InternalAuthSession) : InternalAuthState

    /**
     * Only Authenticated and Unauthenticated are final; NotReady and AuthenticatedUnverified still
     * wait for a restore.
     */
    fun hasBeenDetermined(): Boolean =
        this is Authenticated || this is Unauthenticated
}
