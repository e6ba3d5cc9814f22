package io.lanvira.network

private const val PRODUCTION_URL = "https://auth.sdk-provider.example/api/v1/"
private const val STAGING_URL = "https://auth.staging.sdk-provider.example/api/v1/"

internal fun LanviraEnvironment.baseUrl(): String =
    when (this) {
        // The when is exhaustive, so any new environment must get a URL here.
        LanviraEnvironment.Staging -> STAGING_URL
        LanviraEnvironment.Production -> PRODUCTION_URL
    }
