package io.lanvira.network

private const val PRODUCTION_URL = "https://auth.sdk-provider.example/api/v1/"
private const val STAGING_URL = "https://auth.staging.sdk-provider.example/api/v1/"

enum class LanviraEnvironment {
    Staging,
    Production,
}

/**
 * Origin such as "http://127.0.0.1:8791" from the JVM system property lanvira.host, which points
 * the SDK's services at another host; null when unset.
 */
internal fun lanviraHostOverride(): String? = System.getProperty("lanvira.host")

internal fun LanviraEnvironment.baseUrl(): String =
    lanviraHostOverride()?.let { "$it/api/v1/" } ?: when (this) {
        // The when is exhaustive, so any new environment must get a URL here.
        LanviraEnvironment.Staging -> STAGING_URL
        LanviraEnvironment.Production -> PRODUCTION_URL
    }
