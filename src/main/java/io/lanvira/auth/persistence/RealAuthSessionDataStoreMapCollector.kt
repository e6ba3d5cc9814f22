package io.lanvira.auth.persistence

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Maps each emitted Preferences snapshot to the stored auth session info value.
internal class RealAuthSessionDataStoreMapCollector<T>(
    private val collector: FlowCollector<String?>,
    private val store: RealAuthSessionDataStore,
) : FlowCollector<T> {
    /**
     * Each value must be Preferences or the cast throws; a missing key emits null downstream.
     */
    override suspend fun emit(value: T) {
        (value as Preferences)[store.authSessionInfo]
            .also { collector.emit(it) }
    }
}
