package io.lanvira.analytics

import io.lanvira.logging.LanviraLogger
import me.tatarka.inject.annotations.Inject

@Inject
class RealAnalyticsManager(
    private val analyticsRepository: AnalyticsRepository,
    private val lanviraLogger: LanviraLogger,
) : AnalyticsManager {
    override suspend fun logEvent(event: AnalyticsEvent) {
        analyticsRepository.logEvent(event)
            .onFailure { lanviraLogger.internal("Failed to log analytics event ${event.name}: ${it.message}") }
    }
}
