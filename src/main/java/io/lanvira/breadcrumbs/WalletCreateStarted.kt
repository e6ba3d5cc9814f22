/*
 * Has the same single "chain-type" payload as the completed event; passing instantMillis
 * explicitly gives a fixed timestamp and predictable equality.
 */
package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

public data class WalletCreateStarted(
  public val chainType: String,
  private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : WalletBreadcrumb {
  override val event: String = "wallet.create.started"
  override val timestamp: Long = instantMillis
  override val data: Map<String, String> = mapOf("chain-type" to chainType)
}
