/*
 * Puts chainType under the "chain-type" key; data is built once at construction, and because both
 * are vals it always matches chainType.
 */
package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

public data class WalletCreateCompleted(
  public val chainType: String,
  private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : WalletBreadcrumb {
  override val event: String = "wallet.create.completed"
  override val timestamp: Long = instantMillis
  override val data: Map<String, String> = mapOf("chain-type" to chainType)
}
