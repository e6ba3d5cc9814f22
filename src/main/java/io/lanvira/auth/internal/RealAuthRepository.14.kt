package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.resources
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.resources.href
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.siws.GenerateSiwsMessageResponse
import io.lanvira.auth.siws.InternalSiwsMessage
import io.lanvira.auth.siws.toInternalSiwsMessage
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {

    override suspend fun generateSiwsMessage(walletAddress: String): ApiResult<InternalSiwsMessage> {
        val response =
            apiRequest<GenerateSiwsMessageResponse, Map<String, String>, SiwsInitResource>(
                body = mapOf("address" to walletAddress),
                baseUrl = SiwsInitResource,
                method = HttpMethod.Post,
                authType = AuthType.None,
            )

        return when (response) {
            is ApiResult.Success -> {
                val message = response.value.toInternalSiwsMessage()
                // A 2xx response whose payload cannot be mapped is reported as SerializationError,
                // not Success.
                if (message == null) {
                    val errorMessage =
                        "Failed to map ${GenerateSiwsMessageResponse::class.simpleName} to ${InternalSiwsMessage::class.simpleName}"
                    ApiResult.Error.SerializationError(Throwable(errorMessage), errorMessage)
                } else {
                    ApiResult.Success(message)
                }
            }

            is ApiResult.Error -> response
        }
    }

    // Sends the request for the given resource and maps the response or any failure to an ApiResult.
    private suspend inline fun <reified SuccessResponse, reified RequestBody, reified Route : Any> apiRequest(
        body: RequestBody,
        baseUrl: Route,
        method: HttpMethod,
        authType: AuthType,
    ): ApiResult<SuccessResponse> {
        val wrapper = ktorWrapper
        // Only a confirmed disconnect skips the request; an unknown network state still attempts
        // it.
        if (wrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        val client = wrapper.ktorProvider.httpClient
        var nullableError: LanviraHttpErrorResponse? = null
        // Replaced only when the server's error response carries an error field.
        var errorText = "Something went wrong"

        return try {
            val resources = client.resources()
            val builder = HttpRequestBuilder()
            // Builds the URL from the route object using the client's resources format, writing
            // into builder.url.
            href(resources.resourcesFormat, baseUrl, builder.url)
            wrapper.addAdditionalHeaders(builder, authType)
            builder.setBody(body)
            builder.method = method
            val response = HttpStatement(builder, client).execute()
            // Decode failures are caught here and become GenericError, so the
            // SerializationException branch below only sees errors raised before the response body
            // is decoded.
            runCatching {
                response.body<SuccessResponse>()
            }.fold(
                onSuccess = {
                    ApiResult.Success(it)
                },
                onFailure = {
                    ApiResult.Error.GenericError(it, "The was an issue decoding the network response.")
                },
            )
        } catch (e: ClientRequestException) {
            // The error body is parsed best-effort; if it is absent or malformed, nullableError
            // stays null and the default errorText is kept.
            nullableError = runCatching {
                e.response.body<LanviraHttpErrorResponse?>()
            }.getOrNull()
            nullableError?.error?.let { errorText = it }
            ApiResult.Error.HttpError(e.response.status.value, nullableError, e, errorText)
        } catch (e: HttpExceptions) {
            nullableError = runCatching {
                e.response.body<LanviraHttpErrorResponse?>()
            }.getOrNull()
            nullableError?.error?.let { errorText = it }
            ApiResult.Error.HttpError(e.response.status.value, nullableError, e, errorText)
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

}
