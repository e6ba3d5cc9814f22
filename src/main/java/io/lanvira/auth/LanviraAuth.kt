package io.lanvira.auth

import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.sms.LoginWithSms
import kotlinx.coroutines.flow.StateFlow

/**
 * Auth entry point behind the SDK: state, login methods and session access.
 */
internal interface LanviraAuth {
    val authStateUpdates: StateFlow<AuthState>

    val isReady: Boolean

    val user: LanviraUser?

    val sms: LoginWithSms
    val email: LoginWithEmail
    val customAuth: LoginWithCustomAuth
    val siwe: LoginWithSiwe
    val siws: LoginWithSiws
    val oAuth: LoginWithOAuth
    val passkey: LoginWithPasskey

    suspend fun getAuthState(): AuthState

    suspend fun onNetworkRestored()

    suspend fun hasPersistedAuthCredentials(): Boolean

    suspend fun logout()

    suspend fun awaitInitializationComplete()

    suspend fun refreshSessionIfNeeded(): Result<InternalAuthSession>

    suspend fun <T> ensureAuthenticated(
        onAuthenticated: suspend (InternalAuthSession) -> Result<T>,
    ): Result<T>
}
