package io.lanvira.analytics.persistence

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Functions similar to a map, emitting the client analytics ID read from each [Preferences] using the [store]'s key
 */
class ClientAnalyticsIdCollector(
    private val collector: FlowCollector<String?>,
    private val store: RealClientAnalyticsIdDataStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null when these preferences lack the key, so downstream sees a missing ID as null.
        collector.emit(value[store.clientAnalyticsIdKey])
    }
}
