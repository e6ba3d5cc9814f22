/*
 * Builds the SDK's dependency graph in two levels with kotlin-inject. create first builds a
 * KmpAppComponent from every handler and setting the host supplies. It then builds this component
 * on top of it, passing along only the KmpAppComponent, the environment and the optional internal
 * settings. The @get:Provides getters turn those three constructor values into bindings that
 * LanviraCoreBindings can draw on.
 */
package io.lanvira.sdk.di

import android.content.Context

import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.PKCEHelper
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.breadcrumbs.LanviraBreadcrumbHandler
import io.lanvira.di.KmpAppComponent
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings
import io.lanvira.wallet.webview.WebViewHandler

import me.tatarka.inject.annotations.Component
import me.tatarka.inject.annotations.Provides

/**
 * DI component for Lanvira SDK initialization
 *
 * Usage: LanviraCoreComponent.create(...)
 */
@Component
internal abstract class LanviraCoreComponent(
    @get:Provides val kmpComponent: KmpAppComponent,
    @get:Provides val lanviraEnvironment: LanviraEnvironment,
    @get:Provides val lanviraInternalSettings: LanviraInternalSettings?,
) : LanviraCoreBindings {

    /**
     * Both components receive the same lanviraEnvironment and lanviraInternalSettings, so bindings
     * from either level see identical values.
     */
    companion object {
        /**
         * The order is fixed because the generated LanviraCoreComponent::class.create needs the
         * finished KmpAppComponent as a constructor argument. Only three values reach this level;
         * the context, ids, handlers, mfaConfig, breadcrumbHandler and disableAutomaticMigration
         * go to KmpAppComponent alone. Null values for lanviraInternalSettings, mfaConfig or
         * breadcrumbHandler are passed through unchanged. Each call builds a new pair of
         * components, since nothing here caches them.
         */
        fun create(
            context: Context,
            lanviraAppId: String,
            lanviraAppClientId: String,
            lanviraLogLevel: LanviraLogLevel,
            appBundleIdentifier: String,
            webViewHandler: WebViewHandler,
            passkeyHandler: PasskeyHandler,
            lanviraEnvironment: LanviraEnvironment,
            lanviraInternalSettings: LanviraInternalSettings?,
            networkStateManager: NetworkStateManager,
            pkceHelper: PKCEHelper,
            oAuthHandler: OAuthHandler,
            mfaConfig: MfaConfig?,
            disableAutomaticMigration: Boolean,
            breadcrumbHandler: LanviraBreadcrumbHandler?,
        ): LanviraCoreComponent {
            // Level 1: Create KmpAppComponent
            val kmpComponent = KmpAppComponent.create(
                context = context,
                lanviraAppId = lanviraAppId,
                lanviraAppClientId = lanviraAppClientId,
                lanviraLogLevel = lanviraLogLevel,
                appBundleIdentifier = appBundleIdentifier,
                webViewHandler = webViewHandler,
                passkeyHandler = passkeyHandler,
                lanviraEnvironment = lanviraEnvironment,
                lanviraInternalSettings = lanviraInternalSettings,
                networkStateManager = networkStateManager,
                pkceHelper = pkceHelper,
                oAuthHandler = oAuthHandler,
                mfaConfig = mfaConfig,
                disableAutomaticMigration = disableAutomaticMigration,
                breadcrumbHandler = breadcrumbHandler
            )

            // Level 2: Create LanviraCoreComponent on top of it
            return LanviraCoreComponent::class.create(
                kmpComponent = kmpComponent,
                lanviraEnvironment = lanviraEnvironment,
                lanviraInternalSettings = lanviraInternalSettings
            )
        }
    }
}
