package io.lanvira.breadcrumbs

/**
 * Base contract for every breadcrumb emitted by the SDK.
 *
 * Breadcrumbs are grouped into the family sub-interfaces
 * ([AuthBreadcrumb], [WalletBreadcrumb]) and delivered to a
 * [LanviraBreadcrumbHandler].
 */
public sealed interface LanviraBreadcrumb {
  /**
   * Dotted-lowercase event identifier (e.g. `auth.session_restore.completed`).
   */
  public val event: String

  /**
   * Emission time in epoch milliseconds.
   */
  public val timestamp: Long

  /**
   * Typed payload for the breadcrumb. Values are strings for structural
   * equality and trivial JSON forwarding.
   */
  public val data: Map<String, String>
}
