package io.lanvira.breadcrumbs

/**
 * Handler invoked for every [LanviraBreadcrumb] emitted by the SDK.
 *
 * Implementations should forward the breadcrumb off-SDK quickly; any
 * synchronous work here blocks the emitting call site.
 *
 * Handler exceptions are caught and logged by the emission pipeline —
 * a faulty handler never breaks the emitting flow.
 */
public fun interface LanviraBreadcrumbHandler {
  /**
   * Called synchronously by the emitter; a thrown exception is logged, not rethrown.
   */
  public fun receive(breadcrumb: LanviraBreadcrumb)
}
