package io.lanvira.auth.internal

import io.lanvira.auth.persistence.InternalAuthSessionTokens
import kotlinx.coroutines.flow.StateFlow

/**
 * Read access to the auth state.
 */
internal interface InternalAuthStateRepository {
    val internalAuthState: StateFlow<InternalAuthState>

    fun getCurrentAuthState(): InternalAuthState
}

/**
 * Auth state access for the auth manager, which also changes the state and reads the persisted
 * tokens.
 */
internal interface InternalInternalAuthStateRepository : InternalAuthStateRepository {
    suspend fun updateInternalAuthState(internalAuthState: InternalAuthState)

    suspend fun loadPersistedSessionTokens(): InternalAuthSessionTokens?
}
