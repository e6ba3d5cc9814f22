package io.lanvira.auth.internal

import io.lanvira.auth.persistence.AuthSessionDataStore
import io.lanvira.auth.persistence.InternalAuthSessionTokens
import io.lanvira.auth.session.internal.InternalAuthSessionSerializer
import io.lanvira.di.KmpAppScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import me.tatarka.inject.annotations.Inject

/**
 * Holds the auth state in memory and keeps the persisted session tokens in step with it.
 */
@KmpAppScope
@Inject
internal class RealInternalAuthStateRepository(
    private val authSessionDataStore: AuthSessionDataStore,
    private val internalAuthSessionSerializer: InternalAuthSessionSerializer,
) : InternalInternalAuthStateRepository {

    private val state = MutableStateFlow<InternalAuthState>(InternalAuthState.NotReady)

    override val internalAuthState: StateFlow<InternalAuthState> = state.asStateFlow()

    override fun getCurrentAuthState(): InternalAuthState = state.value

    /**
     * Authenticated stores the session tokens and Unauthenticated removes them; the other states
     * leave what is stored untouched.
     */
    override suspend fun updateInternalAuthState(internalAuthState: InternalAuthState) {
        state.value = internalAuthState
        when (internalAuthState) {
            is InternalAuthState.Authenticated ->
                authSessionDataStore.saveAuthSession(internalAuthSessionSerializer.serialize(internalAuthState.session))
            InternalAuthState.Unauthenticated -> authSessionDataStore.clearAuthSession()
            InternalAuthState.AuthenticatedUnverified, InternalAuthState.NotReady -> Unit
        }
    }

    override suspend fun loadPersistedSessionTokens(): InternalAuthSessionTokens? =
        authSessionDataStore.authSession.first()?.let { internalAuthSessionSerializer.deserializeOrNull(it) }
}
