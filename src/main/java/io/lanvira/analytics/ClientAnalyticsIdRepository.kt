package io.lanvira.analytics

/**
 * The id that tells this install apart in analytics, sent with every request.
 */
interface ClientAnalyticsIdRepository {
    suspend fun loadClientAnalyticsId(): String

    suspend fun clearClientAnalyticsId()
}
