package io.lanvira.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.resources.Resources
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Holds the one HTTP client of the SDK. Resource paths are relative to the environment's base URL,
 * and non-2xx responses throw (ClientRequestException for 4xx, [HttpExceptions] otherwise).
 */
class KtorProvider(
    lanviraEnvironment: LanviraEnvironment,
    loggerPlugin: ClientPlugin<Unit>,
    lanviraAppId: String,
    lanviraAppClientId: String,
    appBundleIdentifier: String,
) {
    val httpClient: HttpClient =
        HttpClient(OkHttp) {
            expectSuccess = true
            install(Resources)
            install(ContentNegotiation) {
                json(
                    Json {
                        ignoreUnknownKeys = true
                        explicitNulls = false
                    },
                )
            }
            install(loggerPlugin)
            defaultRequest {
                url(lanviraEnvironment.baseUrl())
                contentType(ContentType.Application.Json)
                headers.append("lanvira-app-id", lanviraAppId)
                headers.append("lanvira-client-id", lanviraAppClientId)
                headers.append("lanvira-app-identifier", appBundleIdentifier)
            }
        }
}
