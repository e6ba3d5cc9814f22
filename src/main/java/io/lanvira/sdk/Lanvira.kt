package io.lanvira.sdk

import android.content.Context

import io.lanvira.auth.AuthState
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.mfa.LanviraMfa
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.sms.LoginWithSms
import io.lanvira.network.NetworkStateManager

import kotlinx.coroutines.flow.StateFlow

/**
 * Entry point of the SDK. Create one with [Lanvira.init].
 */
interface Lanvira {
    /** Emits the current [AuthState] and each change of it. */
    val authState: StateFlow<AuthState>

    @Deprecated("It's no longer required to check ready state prior to checking the user's AuthState anymore. Instead, users should use \"suspend fun getAuthState(): AuthState\"")
    val isReady: Boolean

    /** The signed-in user, or null unless authenticated. */
    val user: LanviraUser?

    val networkStateManager: NetworkStateManager

    val sms: LoginWithSms
    val email: LoginWithEmail
    val customAuth: LoginWithCustomAuth
    val siwe: LoginWithSiwe
    val siws: LoginWithSiws
    val oAuth: LoginWithOAuth
    val passkey: LoginWithPasskey
    val mfa: LanviraMfa

    /** Waits until a prior session has been restored or ruled out, then returns the auth state. */
    suspend fun getAuthState(): AuthState

    suspend fun getUser(): LanviraUser?

    suspend fun awaitReady()

    suspend fun hasPersistedAuthCredentials(): Boolean

    /** Retries restoring a prior session if the auth state is still undetermined. */
    suspend fun onNetworkRestored()

    suspend fun logout()

    companion object {
        /**
         * Creates the SDK. Each call builds a separate instance with its own state, so an app
         * should call this once and keep the result.
         */
        fun init(context: Context, config: LanviraConfig): Lanvira = LanviraImpl(context, config)
    }
}
