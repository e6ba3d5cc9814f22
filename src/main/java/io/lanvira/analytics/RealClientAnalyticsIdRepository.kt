package io.lanvira.analytics

import io.lanvira.analytics.persistence.ClientAnalyticsIdDataStore
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.tatarka.inject.annotations.Inject

/**
 * Implementation of [ClientAnalyticsIdRepository]
 */
@Inject
class RealClientAnalyticsIdRepository(
    private val clientAnalyticsIdDataStore: ClientAnalyticsIdDataStore
) : ClientAnalyticsIdRepository {

    // Requests load the ID concurrently: one at a time, so the first one's saved ID is the one the
    // others read, and no read meets the store's first write half done.
    private val loadLock = Mutex()

    /**
     * Load client analytics ID.
     * Will pull from storage if possible, will generate/save to storage if none found.
     *
     * @return the client analytics ID
     */
    override suspend fun loadClientAnalyticsId(): String = loadLock.withLock { loadOrCreate() }

    private suspend fun loadOrCreate(): String {
        // Only the first emitted value is read; an empty flow and a stored null both fall through
        // to generating a new ID.
        return clientAnalyticsIdDataStore.clientId.firstOrNull() ?: run {
            // Lowercased so the stored ID has one form whatever case generateUuid returns.
            val newClientId = generateUuid().lowercase()
            // Saved before returning so later calls read this ID instead of generating another.
            clientAnalyticsIdDataStore.saveClientId(newClientId)
            newClientId
        }
    }

    /**
     * Delete client analytics id from DataStore, if loadClientAnalyticsId is called we'll generate a new one
     */
    override suspend fun clearClientAnalyticsId() {
        clientAnalyticsIdDataStore.clearClientId()
    }
}
