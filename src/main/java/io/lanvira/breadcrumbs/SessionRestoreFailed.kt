/*
 * Carries the error text as the single "error" payload entry; the timestamp defaults to epoch
 * milliseconds read at construction.
 */
package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

public data class SessionRestoreFailed(
  public val error: String,
  private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : AuthBreadcrumb {
  override val event: String = "auth.session_restore.failed"
  override val timestamp: Long = instantMillis
  override val data: Map<String, String> = mapOf("error" to error)
}
