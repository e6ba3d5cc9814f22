package io.lanvira.analytics.persistence

import kotlinx.coroutines.flow.Flow

interface ClientAnalyticsIdDataStore {
    /**
     * The stored id, or null when none has been saved.
     */
    val clientId: Flow<String?>

    suspend fun saveClientId(clientId: String)

    suspend fun clearClientId()
}
