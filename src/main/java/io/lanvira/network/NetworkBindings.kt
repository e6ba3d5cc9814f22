package io.lanvira.network

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.lanvira.logging.LanviraLogger
import me.tatarka.inject.annotations.Provides

interface NetworkBindings {
    @Provides
    fun provideKtorProvider(
        lanviraEnvironment: LanviraEnvironment,
        logger: LanviraLogger,
        lanviraAppId: String,
        lanviraAppClientId: String,
        appBundleIdentifier: String,
    ): KtorProvider =
        KtorProvider(
            lanviraEnvironment,
            createLoggerPlugin(logger),
            lanviraAppId,
            lanviraAppClientId,
            appBundleIdentifier,
        )

    // Logs each request and the status it got, without headers or bodies.
    fun createLoggerPlugin(logger: LanviraLogger): ClientPlugin<Unit> =
        createClientPlugin("LanviraLogger") {
            onRequest { request, _ ->
                logger.debug("HTTP ${request.method.value} ${request.url.buildString()}")
            }
            onResponse { response ->
                logger.debug("HTTP ${response.status.value} for ${response.call.request.method.value} ${response.call.request.url}")
            }
        }
}
