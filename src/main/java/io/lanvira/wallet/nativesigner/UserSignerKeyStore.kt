package io.lanvira.wallet.nativesigner

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import android.content.Context
import java.io.File
import me.tatarka.inject.annotations.Provides

/**
 * Keeps the user signer key between launches.
 */
interface UserSignerKeyStore {
    suspend fun save(key: UserSignerKey)

    suspend fun load(): UserSignerKey?

    suspend fun clear()
}

class UserSignerKeyDataStoreHolder(val dataStore: DataStore<Preferences>)

internal interface UserSignerKeyDataStoreBindings {
    @Provides
    fun provideUserSignerKeyDataStore(context: Context): UserSignerKeyDataStoreHolder =
        UserSignerKeyDataStoreHolder(
            PreferenceDataStoreFactory.create(
                produceFile = { File(context.filesDir, "datastore/lanvira_user_signer_key.preferences_pb") },
            ),
        )
}
