package io.lanvira.auth.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

class AuthSessionDataStoreHolder(
    val dataStore: DataStore<Preferences>,
)
