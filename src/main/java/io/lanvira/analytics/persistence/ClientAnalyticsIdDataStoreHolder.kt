package io.lanvira.analytics.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

class ClientAnalyticsIdDataStoreHolder(
    val dataStore: DataStore<Preferences>,
)
