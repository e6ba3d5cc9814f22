/*
 * Exposes authentication state and session operations by handing them to the internal auth manager
 * and the auth state repository, and passes through the login-method objects it receives at
 * construction. The repository's state flow is mapped through toAuthState into a StateFlow that
 * stays hot in a scope owned by this object on the main dispatcher. That flow starts at NotReady.
 * The synchronous getters read the repository's current state directly, while getAuthState waits
 * for initialization before reading. Logout clears the analytics id, the stored signer key, the
 * session and the MFA token, one after another.
 */
package io.lanvira.auth

import io.lanvira.analytics.ClientAnalyticsIdRepository
import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.internal.InternalAuthState
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.sms.LoginWithSms
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.UserSignerKeyManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import me.tatarka.inject.annotations.Inject

/** Real implementation of [LanviraAuth] backed by the internal auth manager and auth state repository. */
@Inject
internal class RealLanviraAuth(
    private val internalAuthStateRepository: InternalAuthStateRepository,
    private val internalAuthManager: InternalAuthManager,
    private val clientAnalyticsIdRepository: ClientAnalyticsIdRepository,
    private val lanviraLogger: LanviraLogger,
    private val mfaTokenRepository: MfaTokenRepository,
    override val sms: LoginWithSms,
    override val email: LoginWithEmail,
    override val customAuth: LoginWithCustomAuth,
    override val siwe: LoginWithSiwe,
    override val siws: LoginWithSiws,
    override val oAuth: LoginWithOAuth,
    override val passkey: LoginWithPasskey,
    private val userSignerKeyManager: UserSignerKeyManager,
) : LanviraAuth {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others. Main.immediate
     * runs work on the main thread at once when the caller is already there. The scope lives as
     * long as this object.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Eagerly starts collecting at construction, so the value is kept current even with no
     * subscribers. NotReady is reported until the repository's first emission. Each mapping reads
     * the manager's user at the moment of mapping.
     */
    override val authStateUpdates: StateFlow<AuthState> =
        internalAuthStateRepository.internalAuthState
            .map { toAuthState(it) }
            .stateIn(scope, SharingStarted.Eagerly, AuthState.NotReady)

    /**
     * Returns true as soon as the state has left NotReady, including Unauthenticated. It does not
     * wait for initialization.
     */
    override val isReady: Boolean
        get() = internalAuthStateRepository.getCurrentAuthState() !is InternalAuthState.NotReady

    /**
     * AuthenticatedUnverified and Unauthenticated both yield null. Only a fully Authenticated
     * state exposes the manager's user.
     */
    override val user: LanviraUser?
        get() = if (internalAuthStateRepository.getCurrentAuthState() is InternalAuthState.Authenticated) {
            internalAuthManager.lanviraUser
        } else {
            null
        }

    /**
     * Waiting first keeps a caller from seeing NotReady while a prior session is still being
     * restored.
     */
    override suspend fun getAuthState(): AuthState {
        internalAuthManager.awaitInitializationComplete()
        return toAuthState(internalAuthStateRepository.getCurrentAuthState())
    }

    /**
     * Restoring is attempted only when hasBeenDetermined reports false for the current state.
     * Otherwise the event is logged and ignored.
     */
    override suspend fun onNetworkRestored() {
        if (internalAuthStateRepository.getCurrentAuthState().hasBeenDetermined()) {
            lanviraLogger.debug("Received network restored event, but auth state has already been determined. No op.")
            return
        }
        internalAuthManager.restorePriorSessionIfNeeded()
    }

    override suspend fun hasPersistedAuthCredentials(): Boolean {
        return internalAuthManager.hasPersistedAuthCredentials()
    }

    /**
     * These are plain sequential suspend calls, so if one throws, the later clean-up steps do not
     * run.
     */
    override suspend fun logout() {
        clientAnalyticsIdRepository.clearClientAnalyticsId()
        userSignerKeyManager.clearStoredKey()
        internalAuthManager.logout()
        mfaTokenRepository.deleteMfaToken()
    }

    override suspend fun awaitInitializationComplete() {
        internalAuthManager.awaitInitializationComplete()
    }

    override suspend fun refreshSessionIfNeeded(): Result<InternalAuthSession> {
        return internalAuthManager.refreshSessionIfNeeded()
    }

    override suspend fun <T> ensureAuthenticated(
        onAuthenticated: suspend (InternalAuthSession) -> Result<T>,
    ): Result<T> {
        return internalAuthManager.ensureAuthenticated(onAuthenticated)
    }

    /**
     * The when has no else branch and must stay exhaustive over InternalAuthState, so a new
     * internal state needs a branch here. Authenticated carries the manager's user as read at
     * mapping time.
     */
    fun toAuthState(state: InternalAuthState): AuthState = when (state) {
        is InternalAuthState.Unauthenticated -> AuthState.Unauthenticated
        is InternalAuthState.Authenticated -> AuthState.Authenticated(internalAuthManager.lanviraUser)
        is InternalAuthState.AuthenticatedUnverified -> AuthState.AuthenticatedUnverified
        is InternalAuthState.NotReady -> AuthState.NotReady
    }
}
