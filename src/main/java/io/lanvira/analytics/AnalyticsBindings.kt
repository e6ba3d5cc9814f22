package io.lanvira.analytics

import me.tatarka.inject.annotations.Provides

interface AnalyticsBindings {
    @Provides
    fun RealAnalyticsManager.bind(): AnalyticsManager = this

    @Provides
    fun RealAnalyticsRepository.bind(): AnalyticsRepository = this

    val analyticsManager: AnalyticsManager
}
