package io.lanvira.breadcrumbs

/**
 * Wallet lifecycle breadcrumbs.
 *
 * Operation-specific events add their own fields per subtype.
 */
public sealed interface WalletBreadcrumb : LanviraBreadcrumb
