package io.lanvira.di

import android.content.Context

import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.PKCEHelper
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.breadcrumbs.LanviraBreadcrumbHandler
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings
import io.lanvira.wallet.webview.WebViewHandler

import kotlin.reflect.KClass

/**
 * Every argument is forwarded by name to InjectKmpAppComponent, so a parameter added there must
 * also be added here. Internal settings, MFA config and the breadcrumb handler may be null.
 */
@Suppress("LongParameterList")
fun KClass<KmpAppComponent>.create(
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
): KmpAppComponent = InjectKmpAppComponent(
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
    breadcrumbHandler = breadcrumbHandler,
)
