package io.lanvira.breadcrumbs

/**
 * Emitter abstraction for the SDK's breadcrumb pipeline.
 *
 * Implementations swallow downstream handler failures.
 */
public interface BreadcrumbEmitter {
  /**
   * Callers rely on this not throwing; handler failures stop here.
   */
  public fun emit(breadcrumb: LanviraBreadcrumb)
}
