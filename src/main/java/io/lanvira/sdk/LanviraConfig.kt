package io.lanvira.sdk

import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.breadcrumbs.LanviraBreadcrumbHandler
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkStateManager

/** Configuration for initializing [Lanvira]. */
data class LanviraConfig(
    /** The app ID of your app. */
    val appId: String,

    /** The app client ID of your app. */
    val appClientId: String,

    /**
     * The logging level used by the SDK.
     */
    val logLevel: LanviraLogLevel,

    /**
     * Custom authentication configuration for third-party auth integration.
     * If provided, its token provider is set on the custom auth login.
     */
    val customAuthConfig: LoginWithCustomAuthConfig? = null,

    /**
     * Optional MFA configuration.
     */
    val mfaConfig: MfaConfig? = null,

    /**
     * Disables automatic migration of cached tokens. Migration is enabled by default.
     */
    val disableAutomaticMigration: Boolean = false,

    /**
     * Custom network state manager. If null (default), the SDK creates its own implementation.
     *
     * Provide a custom implementation if the host app manages its own network monitoring.
     */
    val networkStateManager: NetworkStateManager? = null,

    /**
     * Optional breadcrumb handler for integration with external crash reporting tools.
     *
     * Defaults to `null`.
     */
    val breadcrumbHandler: LanviraBreadcrumbHandler? = null,
)
