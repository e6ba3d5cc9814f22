/*
 * Passes each breadcrumb to the optional injected handler and logs anything the handler throws,
 * rather than rethrowing it.
 */
package io.lanvira.breadcrumbs

import io.lanvira.logging.LanviraLogger
import me.tatarka.inject.annotations.Inject

@Inject
public class RealBreadcrumbEmitter(
  private val handler: LanviraBreadcrumbHandler?,
  private val lanviraLogger: LanviraLogger,
) : BreadcrumbEmitter {

  override fun emit(breadcrumb: LanviraBreadcrumb) {
    // With a null handler this does nothing; runCatching catches any Throwable, so a handler
    // failure never reaches the caller of emit.
    runCatching { handler?.receive(breadcrumb) }
      .onFailure { throwable ->
        lanviraLogger.error(
          "Breadcrumb handler threw for event '${breadcrumb.event}'",
          throwable,
        )
      }
  }
}
