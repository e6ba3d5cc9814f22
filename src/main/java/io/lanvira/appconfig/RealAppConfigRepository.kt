/*
 * Fetches the app configuration for one app id over HTTP, keeps the first successful result in
 * memory and returns it on later calls. Construction starts a background load on an IO scope. The
 * mutex makes callers wait for any load in progress, so a caller arriving during the prefetch
 * reuses its cached result. Network, HTTP and decoding failures become ApiResult errors and then a
 * failed Result; nothing is cached on failure, so the next call retries.
 */
package io.lanvira.appconfig

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.get
import io.ktor.resources.Resource
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.network.toResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject
class RealAppConfigRepository(
    private val ktorWrapper: KtorWrapper,
    private val appId: String,
    private val lanviraLogger: LanviraLogger,
) : AppConfigRepository {
    /**
     * Read and written only while holding the mutex; null means no successful load has happened
     * yet.
     */
    private var cachedAppConfig: AppConfig? = null
    /**
     * SupervisorJob keeps a failing child from cancelling the scope; the prefetch's returned
     * Result is discarded, only its cache write matters.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    init {
        // Prefetch the configuration in the background.
        scope.launch {
            loadAppConfig()
        }
    }

    override suspend fun loadAppConfig(): Result<AppConfig> =
        mutex.withLock {
            // withLock is inline, so this return exits loadAppConfig directly and the lock is
            // still released.
            cachedAppConfig?.let {
                return Result.success(it)
            }

            val resource = AppConfigResource(appId = appId)
            val authType = AuthType.None
            // Only a confirmed disconnect skips the request; an unknown network state still
            // attempts it.
            val apiResult: ApiResult<AppConfig> =
                if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                    ApiResult.Error.NoNetworkError
                } else {
                    try {
                        val response = ktorWrapper.ktorProvider.httpClient.get(resource) {
                            ktorWrapper.addAdditionalHeaders(this, authType)
                        }
                        // Body decoding failures are caught here as GenericError, so the
                        // SerializationException branch below only sees ones raised outside this
                        // call.
                        runCatching { response.body<AppConfig>() }
                            .fold(
                                onSuccess = { ApiResult.Success(it) },
                                onFailure = {
                                    ApiResult.Error.GenericError(
                                        it,
                                        "The was an issue decoding the network response.",
                                    )
                                },
                            )
                    } catch (e: ClientRequestException) {
                        // If the error body cannot be decoded as LanviraHttpErrorResponse it
                        // becomes null, and the fixed message is used instead.
                        val errorResponse =
                            runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                        ApiResult.Error.HttpError(
                            e.response.status.value,
                            errorResponse,
                            e,
                            errorResponse?.error ?: "Something went wrong",
                        )
                    } catch (e: HttpExceptions) {
                        val errorResponse =
                            runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                        ApiResult.Error.HttpError(
                            e.response.status.value,
                            errorResponse,
                            e,
                            errorResponse?.error ?: "Something went wrong",
                        )
                    } catch (e: SerializationException) {
                        ApiResult.Error.SerializationError(
                            e,
                            "Something went wrong while serializing the response",
                        )
                    } catch (e: Exception) {
                        // Must stay last so the more specific exception types above are matched
                        // first.
                        ApiResult.Error.GenericError(e, "Something went wrong")
                    }
                }

            return apiResult
                .toResult()
                .onSuccess { config ->
                    lanviraLogger.internal("Fetched app configuration: $config}")
                    cachedAppConfig = config
                }
        }

    /**
     * The appId property fills the path segment, e.g. appId "demo" requests apps/demo.
     */
    @Serializable
    @Resource("apps/{appId}")
    private class AppConfigResource(val appId: String)
}
