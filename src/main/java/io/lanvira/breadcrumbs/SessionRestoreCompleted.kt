/*
 * Session-restore completion event with an empty payload; the timestamp defaults to epoch
 * milliseconds read at construction.
 */
package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

public data class SessionRestoreCompleted(
  private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : AuthBreadcrumb {
  override val event: String = "auth.session_restore.completed"
  override val timestamp: Long = instantMillis
  override val data: Map<String, String> = emptyMap()
}
