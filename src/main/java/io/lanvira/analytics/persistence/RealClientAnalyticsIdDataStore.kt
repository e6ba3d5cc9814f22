package io.lanvira.analytics.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import me.tatarka.inject.annotations.Inject

@Inject
class RealClientAnalyticsIdDataStore(
    dataStoreHolder: ClientAnalyticsIdDataStoreHolder,
) : ClientAnalyticsIdDataStore {
    private val dataStore: DataStore<Preferences> = dataStoreHolder.dataStore
    val clientAnalyticsIdKey = stringPreferencesKey("client_analytics_id")

    override val clientId: Flow<String?> =
        flow { dataStore.data.collect(ClientAnalyticsIdCollector(this, this@RealClientAnalyticsIdDataStore)) }

    override suspend fun saveClientId(clientId: String) {
        dataStore.edit { it[clientAnalyticsIdKey] = clientId }
    }

    override suspend fun clearClientId() {
        dataStore.edit { it.remove(clientAnalyticsIdKey) }
    }
}
