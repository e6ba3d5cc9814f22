/*
 * Puts the chain type and error text in a two-entry payload keyed "chain-type" and "error", with
 * the timestamp defaulting to construction time.
 */
package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

public data class WalletCreateFailed(
  public val chainType: String,
  public val error: String,
  private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : WalletBreadcrumb {
  override val event: String = "wallet.create.failed"
  override val timestamp: Long = instantMillis
  override val data: Map<String, String> = mapOf("chain-type" to chainType, "error" to error)
}
