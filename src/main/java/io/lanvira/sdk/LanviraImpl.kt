/*
 * Builds the SDK's runtime object from a LanviraConfig. It picks staging or production by app ID,
 * chooses a network monitor, creates the platform handlers and passes them all into a core
 * component whose auth and MFA objects back the public API. Construction order matters: the
 * network manager must exist before the web view handler and the core component take it. The web
 * view handler is built before the core component, so it only gets lazy references to that
 * component's members, in init.
 */
package io.lanvira.sdk

import android.content.Context
import android.util.Log

import io.lanvira.analytics.AnalyticsEvent
import io.lanvira.auth.AuthState
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.LanviraEnvironment
import io.lanvira.sdk.di.LanviraCoreComponent
import io.lanvira.sdk.internal.LanviraInternal
import io.lanvira.sdk.network.RealNetworkStateManager
import io.lanvira.sdk.oAuth.RealOAuthHandler
import io.lanvira.sdk.oAuth.RealPKCEHelper
import io.lanvira.sdk.passkey.RealPasskeyHandler
import io.lanvira.sdk.webview.RealWebViewHandler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class LanviraImpl(
    context: Context,
    config: LanviraConfig,
) : Lanvira {
    /**
     * SupervisorJob keeps a failing launched coroutine from cancelling the scope, and
     * Main.immediate starts work at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Any app ID not contained in stagingAppIds goes to production.
     */
    private val lanviraEnvironment =
        if (stagingAppIds.contains(config.appId)) LanviraEnvironment.Staging else LanviraEnvironment.Production

    /**
     * A caller-supplied manager is used as given; only when it is null does the SDK build its own.
     * This one instance is then shared with the web view handler and the core component.
     */
    override val networkStateManager: NetworkStateManager =
        config.networkStateManager?.also {
            // This logging is skipped entirely at LanviraLogLevel.NONE.
            if (config.logLevel != LanviraLogLevel.NONE) {
                Log.i("Lanvira", "Custom NetworkStateManager provided. Using caller's network monitor. Initial state: ${it.current}")
            }
        } ?: RealNetworkStateManager(context, config.logLevel)

    /**
     * Built with the same environment and network manager that the core component receives.
     */
    private val webViewHandler =
        RealWebViewHandler(
            context = context,
            lanviraEnvironment = lanviraEnvironment,
            appId = config.appId,
            appClientId = config.appClientId,
            logLevel = config.logLevel,
            networkStateManager = networkStateManager,
        )
    private val passkeyHandler = RealPasskeyHandler(context)
    private val pkceHelper = RealPKCEHelper()
    private val oAuthHandler = RealOAuthHandler(context)
    private val lanviraInternalSettings = LanviraInternal.getInternalSettings()
    private val coreComponent =
        LanviraCoreComponent.create(
            context = context,
            lanviraAppId = config.appId,
            lanviraAppClientId = config.appClientId,
            lanviraLogLevel = config.logLevel,
            appBundleIdentifier = context.packageName,
            webViewHandler = webViewHandler,
            passkeyHandler = passkeyHandler,
            lanviraEnvironment = lanviraEnvironment,
            lanviraInternalSettings = lanviraInternalSettings,
            networkStateManager = networkStateManager,
            pkceHelper = pkceHelper,
            oAuthHandler = oAuthHandler,
            mfaConfig = config.mfaConfig,
            disableAutomaticMigration = config.disableAutomaticMigration,
            breadcrumbHandler = config.breadcrumbHandler,
        )

    /**
     * Most of the public members below delegate to this auth object.
     */
    private val auth = coreComponent.kmpComponent.lanviraAuth

    /**
     * The flow reference is read once at construction, whereas isReady and user are getters that
     * read auth on every access.
     */
    override val authState = auth.authStateUpdates
    @Deprecated("It's no longer required to check ready state prior to checking the user's AuthState anymore. Instead, users should use \"suspend fun getAuthState(): AuthState\"")
    override val isReady get() = auth.isReady

    override val user get() = auth.user
    override suspend fun getAuthState(): AuthState = auth.getAuthState()
    /**
     * Yields the user only for an Authenticated state, and null for any other state.
     */
    override suspend fun getUser() = getAuthState().let { if (it is AuthState.Authenticated) it.user else null }

    override suspend fun awaitReady() = auth.awaitInitializationComplete()
    override suspend fun hasPersistedAuthCredentials(): Boolean = auth.hasPersistedAuthCredentials()

    override suspend fun onNetworkRestored() = auth.onNetworkRestored()

    override val sms = auth.sms
    override val email = auth.email
    override val customAuth = auth.customAuth
    override val siwe = auth.siwe
    override val siws = auth.siws
    override val oAuth = auth.oAuth
    override val passkey = auth.passkey
    override val mfa = coreComponent.kmpComponent.lanviraMfa

    override suspend fun logout() = auth.logout()


    /**
     * Runs after all property initializers above, so customAuth, coreComponent and webViewHandler
     * already exist here.
     */
    init {
        // Set up custom auth token provider if configured
        config.customAuthConfig?.let { customAuthConfig ->
            customAuth.setTokenProvider(customAuthConfig.tokenProvider)
        }

        // Fire Sdk Initialize event
        logSdkInitializeEvent()

        // Give RealWebViewHandler lazy access to components of the core component,
        // resolved on first use
        webViewHandler.apply {
            lazyInternalAuthManager = lazy { coreComponent.kmpComponent.internalAuthManager }
            lazyMfaManager = lazy { coreComponent.kmpComponent.mfaManager }
            lazyClientAnalyticsIdRepository = lazy { coreComponent.kmpComponent.clientAnalyticsIdRepository }
        }
    }

    private fun logSdkInitializeEvent() {
        // Construction does not wait for this. When the SDK is built on the main thread, logEvent
        // runs up to its first suspension before the constructor returns.
        scope.launch {
            coreComponent.kmpComponent.analyticsManager.logEvent(AnalyticsEvent.SdkInitialize)
        }
    }
}
