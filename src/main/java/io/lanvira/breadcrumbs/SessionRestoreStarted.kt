/*
 * Event with no payload; data-class equality compares only instantMillis, because event and data
 * are declared in the class body.
 */
package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

public data class SessionRestoreStarted(
  private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : AuthBreadcrumb {
  override val event: String = "auth.session_restore.started"
  override val timestamp: Long = instantMillis
  override val data: Map<String, String> = emptyMap()
}
