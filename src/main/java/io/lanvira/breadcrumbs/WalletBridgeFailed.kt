/*
 * Exposes operation and errorMessage under the hyphenated keys "operation" and "error-message",
 * with the timestamp defaulting to construction time in epoch milliseconds.
 */
package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

public data class WalletBridgeFailed(
  public val operation: String,
  public val errorMessage: String,
  private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : WalletBreadcrumb {
  override val event: String = "wallet.bridge.failed"
  override val timestamp: Long = instantMillis
  override val data: Map<String, String> = mapOf(
    "operation" to operation,
    "error-message" to errorMessage,
  )
}
