package io.lanvira.breadcrumbs

import me.tatarka.inject.annotations.Provides

/**
 * Breadcrumbs DI contract. Binds [RealBreadcrumbEmitter] as the
 * [BreadcrumbEmitter] and exposes it to the component.
 */
public interface BreadcrumbBindings {
  /**
   * Any RealBreadcrumbEmitter instance satisfies a BreadcrumbEmitter dependency, with no wrapper.
   */
  @Provides
  public fun RealBreadcrumbEmitter.bind(): BreadcrumbEmitter = this

  public val breadcrumbEmitter: BreadcrumbEmitter
}
