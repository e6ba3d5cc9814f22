/*
 * Wallet event with no payload; the event id and empty map are declared in the body, so equality
 * and copy involve only instantMillis.
 */
package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

public data class WalletMigrationCompleted(
  private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : WalletBreadcrumb {
  override val event: String = "wallet.migration.completed"
  override val timestamp: Long = instantMillis
  override val data: Map<String, String> = emptyMap()
}
