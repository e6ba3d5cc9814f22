package io.lanvira.analytics

interface AnalyticsManager {
    /**
     * Reports [event]. A failure is logged, never thrown.
     */
    suspend fun logEvent(event: AnalyticsEvent)
}
