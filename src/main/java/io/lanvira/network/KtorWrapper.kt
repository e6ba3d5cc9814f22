/*
 * Turns Ktor requests into ApiResult values so that callers never handle HTTP exceptions
 * themselves. Each request method first asks ensureDeviceConnectedToInternet whether to run. It
 * then takes the client from ktorProvider, applies the caller's builder, appends the shared
 * headers through addAdditionalHeaders, sends the request and decodes the body as R. Exceptions
 * are mapped by type: ClientRequestException and HttpExceptions become HttpError,
 * SerializationException becomes SerializationError, and any other Exception becomes GenericError.
 * The request methods are public inline functions, which cannot reach private members, so
 * ktorProvider, networkStateManager and addAdditionalHeaders are public.
 */
package io.lanvira.network

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.delete
import io.ktor.client.plugins.resources.get
import io.ktor.client.plugins.resources.patch
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.lanvira.BuildKonfig
import io.lanvira.analytics.ClientAnalyticsIdRepository
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

/**
 * A null lanviraInternalSettings is a valid state: addLanviraClientHeader then builds the client
 * header from BuildKonfig instead.
 */
@Inject
class KtorWrapper(
    private val lanviraInternalSettings: LanviraInternalSettings?,
    val ktorProvider: KtorProvider,
    private val clientAnalyticsIdRepository: ClientAnalyticsIdRepository,
    val networkStateManager: NetworkStateManager,
) {
    /**
     * Sends a GET for a typed resource, and Ktor's resources plugin builds the URL from it. For
     * example, a 404 whose body parses as LanviraHttpErrorResponse comes back as HttpError with
     * statusCode 404 and that body's error text as the message.
     */
    suspend inline fun <reified T : Any, reified R> getResult(
        resource: T,
        authType: AuthType,
        builder: HttpRequestBuilder.() -> Unit = { /* No-op by default, can be overridden */ }
    ): ApiResult<R> {
        return ensureDeviceConnectedToInternet {
            val httpClient = ktorProvider.httpClient
            try {
                // The caller's builder runs before the shared headers are added. Because the
                // headers are appended, a header of the same name that the builder sets gains an
                // extra value rather than being replaced.
                val httpResponse = httpClient.get(resource) {
                    builder()
                    addAdditionalHeaders(authType)
                }
                // Decoding is wrapped in runCatching, so a body that cannot become R yields
                // GenericError here and never reaches the SerializationException catch below.
                httpResponse.runCatching { body<R>() }.fold(
                    onSuccess = { ApiResult.Success(it) },
                    onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
                )
            } catch (error: ClientRequestException) {
                // The error body is read as nullable, and getOrNull turns any parse failure into
                // null. A non-JSON error page therefore still produces an HttpError, with the
                // fallback message.
                val errorResponseBody: LanviraHttpErrorResponse? =
                    error.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()

                // The status code comes from the response and not from the parsed body, so it is
                // present even when errorResponseBody is null.
                ApiResult.Error.HttpError(
                    statusCode = error.response.status.value,
                    error = errorResponseBody,
                    cause = error,
                    message = errorResponseBody?.error ?: "Something went wrong",
                )
            } catch (error: HttpExceptions) {
                // HttpExceptions gets the same mapping as ClientRequestException. Both catches
                // must stay above the Exception catch, or that general catch would take them
                // first.
                val errorResponseBody: LanviraHttpErrorResponse? =
                    error.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()

                ApiResult.Error.HttpError(
                    statusCode = error.response.status.value,
                    error = errorResponseBody,
                    cause = error,
                    message = errorResponseBody?.error ?: "Something went wrong",
                )
            } catch (error: SerializationException) {
                // Decode failures are already handled by runCatching, so this branch only sees
                // serialization errors thrown before decoding, for example while setBody encodes
                // the request body.
                ApiResult.Error.SerializationError(
                    error = error,
                    message = "Something went wrong while serializing the response",
                )
            } catch (error: Exception) {
                // Catches everything not matched above and wraps it together with the original
                // throwable.
                ApiResult.Error.GenericError(error, "Something went wrong")
            }
        }
    }

    /**
     * Same flow as getResult, but it also sends a body of type B to a typed resource.
     */
    suspend inline fun <reified T : Any, reified B, reified R> postResult(
        resource: T,
        body: B,
        authType: AuthType,
        builder: HttpRequestBuilder.() -> Unit = { /* No-op by default, can be overridden */ }
    ): ApiResult<R> {
        return ensureDeviceConnectedToInternet {
            val httpClient = ktorProvider.httpClient
            try {
                val httpResponse = httpClient.post(resource) {
                    builder()
                    addAdditionalHeaders(authType)
                    // setBody runs last, after the caller's builder and the headers. The reified B
                    // keeps the body's type information available for serialization.
                    setBody(body)
                }
                httpResponse.runCatching { body<R>() }.fold(
                    onSuccess = { ApiResult.Success(it) },
                    onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
                )
            } catch (error: ClientRequestException) {
                val errorResponseBody: LanviraHttpErrorResponse? =
                    error.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()

                ApiResult.Error.HttpError(
                    statusCode = error.response.status.value,
                    error = errorResponseBody,
                    cause = error,
                    message = errorResponseBody?.error ?: "Something went wrong",
                )
            } catch (error: HttpExceptions) {
                val errorResponseBody: LanviraHttpErrorResponse? =
                    error.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()

                ApiResult.Error.HttpError(
                    statusCode = error.response.status.value,
                    error = errorResponseBody,
                    cause = error,
                    message = errorResponseBody?.error ?: "Something went wrong",
                )
            } catch (error: SerializationException) {
                ApiResult.Error.SerializationError(
                    error = error,
                    message = "Something went wrong while serializing the response",
                )
            } catch (error: Exception) {
                ApiResult.Error.GenericError(error, "Something went wrong")
            }
        }
    }

    /**
     * Overload for a plain URL string rather than a typed resource, and it has no builder
     * parameter. Only the shared headers and the body are set.
     */
    suspend inline fun <reified B, reified R> postResult(
        url: String,
        body: B,
        authType: AuthType
    ): ApiResult<R> {
        return ensureDeviceConnectedToInternet {
            val httpClient = ktorProvider.httpClient
            try {
                // This is the String-URL post from io.ktor.client.request, not the
                // resources-plugin post used by the other overload.
                val httpResponse = httpClient.post(url) {
                    addAdditionalHeaders(authType)
                    setBody(body)
                }
                httpResponse.runCatching { body<R>() }.fold(
                    onSuccess = { ApiResult.Success(it) },
                    onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
                )
            } catch (error: ClientRequestException) {
                val errorResponseBody: LanviraHttpErrorResponse? =
                    error.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()

                ApiResult.Error.HttpError(
                    statusCode = error.response.status.value,
                    error = errorResponseBody,
                    cause = error,
                    message = errorResponseBody?.error ?: "Something went wrong",
                )
            } catch (error: HttpExceptions) {
                val errorResponseBody: LanviraHttpErrorResponse? =
                    error.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()

                ApiResult.Error.HttpError(
                    statusCode = error.response.status.value,
                    error = errorResponseBody,
                    cause = error,
                    message = errorResponseBody?.error ?: "Something went wrong",
                )
            } catch (error: SerializationException) {
                ApiResult.Error.SerializationError(
                    error = error,
                    message = "Something went wrong while serializing the response",
                )
            } catch (error: Exception) {
                ApiResult.Error.GenericError(error, "Something went wrong")
            }
        }
    }

    /**
     * Sends a PATCH with a body, and its error mapping matches postResult.
     */
    suspend inline fun <reified T : Any, reified B, reified R> patchResult(
        resource: T,
        body: B,
        authType: AuthType,
        builder: HttpRequestBuilder.() -> Unit = { /* No-op by default, can be overridden */ }
    ): ApiResult<R> {
        return ensureDeviceConnectedToInternet {
            val httpClient = ktorProvider.httpClient
            try {
                val httpResponse = httpClient.patch(resource) {
                    builder()
                    addAdditionalHeaders(authType)
                    setBody(body)
                }
                httpResponse.runCatching { body<R>() }.fold(
                    onSuccess = { ApiResult.Success(it) },
                    onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
                )
            } catch (error: ClientRequestException) {
                val errorResponseBody: LanviraHttpErrorResponse? =
                    error.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()

                ApiResult.Error.HttpError(
                    statusCode = error.response.status.value,
                    error = errorResponseBody,
                    cause = error,
                    message = errorResponseBody?.error ?: "Something went wrong",
                )
            } catch (error: HttpExceptions) {
                val errorResponseBody: LanviraHttpErrorResponse? =
                    error.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()

                ApiResult.Error.HttpError(
                    statusCode = error.response.status.value,
                    error = errorResponseBody,
                    cause = error,
                    message = errorResponseBody?.error ?: "Something went wrong",
                )
            } catch (error: SerializationException) {
                ApiResult.Error.SerializationError(
                    error = error,
                    message = "Something went wrong while serializing the response",
                )
            } catch (error: Exception) {
                ApiResult.Error.GenericError(error, "Something went wrong")
            }
        }
    }

    /**
     * Sends a DELETE with no body and no builder. R still has to be decodable from whatever body
     * the server returns.
     */
    suspend inline fun <reified T : Any, reified R> deleteResult(
        resource: T,
        authType: AuthType
    ): ApiResult<R> {
        return ensureDeviceConnectedToInternet {
            val httpClient = ktorProvider.httpClient
            try {
                val httpResponse = httpClient.delete(resource) {
                    addAdditionalHeaders(authType)
                }
                httpResponse.runCatching { body<R>() }.fold(
                    onSuccess = { ApiResult.Success(it) },
                    onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
                )
            } catch (error: ClientRequestException) {
                val errorResponseBody: LanviraHttpErrorResponse? =
                    error.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()

                ApiResult.Error.HttpError(
                    statusCode = error.response.status.value,
                    error = errorResponseBody,
                    cause = error,
                    message = errorResponseBody?.error ?: "Something went wrong",
                )
            } catch (error: HttpExceptions) {
                val errorResponseBody: LanviraHttpErrorResponse? =
                    error.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()

                ApiResult.Error.HttpError(
                    statusCode = error.response.status.value,
                    error = errorResponseBody,
                    cause = error,
                    message = errorResponseBody?.error ?: "Something went wrong",
                )
            } catch (error: SerializationException) {
                ApiResult.Error.SerializationError(
                    error = error,
                    message = "Something went wrong while serializing the response",
                )
            } catch (error: Exception) {
                ApiResult.Error.GenericError(error, "Something went wrong")
            }
        }
    }

    /**
     * Every request gets the analytics id and client headers, in that order. The Authorization
     * header is added only for AuthType.Authorization. This is a suspend function because loading
     * the analytics id suspends.
     */
    suspend fun HttpRequestBuilder.addAdditionalHeaders(authType: AuthType) {
        addClientAnalyticsIdHeader()
        addLanviraClientHeader()
        when (authType) {
            // No auth means no Authorization header at all, rather than an empty one.
            AuthType.None -> {}
            is AuthType.Authorization -> addAuthorizationHeader(authType.accessToken)
        }
    }

    /** The same headers, for callers that hold the builder as a value. */
    @JvmName("addAdditionalHeadersTo")
    suspend fun addAdditionalHeaders(builder: HttpRequestBuilder, authType: AuthType) = builder.addAdditionalHeaders(authType)

    /**
     * Calls the repository on every request instead of caching the id in this class.
     */
    private suspend fun HttpRequestBuilder.addClientAnalyticsIdHeader() {
        val clientAnalyticsId = clientAnalyticsIdRepository.loadClientAnalyticsId()

        headers {
            append("lanvira-ca-id", clientAnalyticsId)
        }
    }

    private fun HttpRequestBuilder.addLanviraClientHeader() {
        val sdkVersion = BuildKonfig.sdkVersion
        // With no settings and a BuildKonfig version V, the value is "android:V". With settings of
        // platform P and version S, it is "P-android:S", and BuildKonfig's version is ignored in
        // that case.
        val lanviraClientId = when (lanviraInternalSettings) {
            null -> "android:$sdkVersion"
            else -> "${lanviraInternalSettings.platform}-android:${lanviraInternalSettings.sdkVersion}"
        }

        headers {
            append("lanvira-client", lanviraClientId)
        }
    }

    /**
     * Sends the token as a Bearer credential. The caller supplies the raw token without the
     * prefix.
     */
    private fun HttpRequestBuilder.addAuthorizationHeader(accessToken: String) {
        headers {
            append("Authorization", "Bearer $accessToken")
        }
    }

    /** Returns [ApiResult.Error.NoNetworkError] without running [block] when the device is confirmed offline. */
    inline fun <R> ensureDeviceConnectedToInternet(block: () -> ApiResult<R>): ApiResult<R> {
        // Short-circuits only when the state is confirmed disconnected. Any other state lets block
        // run, so the request is still attempted and any failure comes through the catches
        // instead.
        return if (networkStateManager.current.isConfirmedDisconnected()) {
            ApiResult.Error.NoNetworkError
        } else {
            block()
        }
    }
}
