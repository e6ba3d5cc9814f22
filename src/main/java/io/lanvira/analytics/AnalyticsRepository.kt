package io.lanvira.analytics

interface AnalyticsRepository {
    suspend fun logEvent(event: AnalyticsEvent): Result<Unit>
}
