package io.lanvira.auth.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthSessionDataStore(
    dataStoreHolder: AuthSessionDataStoreHolder,
) : AuthSessionDataStore {
    private val dataStore: DataStore<Preferences> = dataStoreHolder.dataStore
    val authSessionInfo = stringPreferencesKey("auth_session_info")

    override val authSession: Flow<String?> =
        flow { dataStore.data.collect(RealAuthSessionDataStoreMapCollector(this, this@RealAuthSessionDataStore)) }

    override suspend fun saveAuthSession(authSession: String) {
        dataStore.edit { it[authSessionInfo] = authSession }
    }

    override suspend fun clearAuthSession() {
        dataStore.edit { it.remove(authSessionInfo) }
    }
}
