package io.lanvira.analytics

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import io.lanvira.analytics.persistence.ClientAnalyticsIdDataStore
import io.lanvira.analytics.persistence.ClientAnalyticsIdDataStoreHolder
import io.lanvira.analytics.persistence.RealClientAnalyticsIdDataStore
import me.tatarka.inject.annotations.Provides
import java.io.File

interface ClientAnalyticsBindings {
    /**
     * One DataStore may be open per file, so the holder must be created once per component.
     */
    @Provides
    fun provideClientAnalyticsIdDataStore(context: Context): ClientAnalyticsIdDataStoreHolder =
        ClientAnalyticsIdDataStoreHolder(
            PreferenceDataStoreFactory.create {
                File(context.filesDir, "datastore/lanvira_client_analytics.preferences_pb")
            },
        )

    @Provides
    fun RealClientAnalyticsIdRepository.bind(): ClientAnalyticsIdRepository = this

    @Provides
    fun RealClientAnalyticsIdDataStore.bind(): ClientAnalyticsIdDataStore = this

    val clientAnalyticsIdRepository: ClientAnalyticsIdRepository
}
