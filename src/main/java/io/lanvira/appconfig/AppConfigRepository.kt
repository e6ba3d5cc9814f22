package io.lanvira.appconfig

interface AppConfigRepository {
    /**
     * The app's configuration from "apps/{appId}", fetched once and then kept.
     */
    suspend fun loadAppConfig(): Result<AppConfig>
}
