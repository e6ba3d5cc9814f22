package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.passkey.ApiAuthenticationOptionsResponse
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.toNative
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

    override suspend fun generatePasskeyAuthenticationOptions(relyingParty: String): ApiResult<AuthenticationOptions> {
        val body = toPasskeyInitRequestBody(relyingParty)
        val authType: AuthType = AuthType.None

        // Performs the request and maps every failure kind to its ApiResult error
        val apiResult: ApiResult<ApiAuthenticationOptionsResponse> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                // The request is skipped only when the state is confirmed disconnected. An unknown
                // state still attempts the call.
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    val response =
                        client.post(PasskeyAuthenticateInitResource) {
                            ktorWrapper.addAdditionalHeaders(this, authType)
                            setBody(body)
                        }

                    // A body that fails to decode is caught here and becomes GenericError. It
                    // never reaches the SerializationException catch below, which only sees
                    // exceptions thrown by the post call itself.
                    runCatching { response.body<ApiAuthenticationOptionsResponse>() }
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
                    // The error body is decoded inside runCatching so that an empty or non-JSON
                    // error payload cannot replace the HTTP error. The status code is kept and the
                    // message falls back to a generic text.
                    val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorResponse,
                        e,
                        errorResponse?.error ?: "Something went wrong",
                    )
                } catch (e: HttpExceptions) {
                    val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorResponse,
                        e,
                        errorResponse?.error ?: "Something went wrong",
                    )
                } catch (e: SerializationException) {
                    ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
                } catch (e: Exception) {
                    ApiResult.Error.GenericError(e, "Something went wrong")
                }
            }

        return when (apiResult) {
            is ApiResult.Success -> {
                val mappedOptions = apiResult.value.options.toNative()

                // A null from toNative means the options could not be mapped. A successful HTTP
                // response is then reported as a SerializationError.
                if (mappedOptions == null) {
                    val expectedError =
                        "Failed to map " +
                            "${ApiAuthenticationOptionsResponse::class.simpleName} to " +
                            "${AuthenticationOptions::class.simpleName}"

                    ApiResult.Error.SerializationError(
                        throwable = Throwable(expectedError),
                        message = expectedError,
                    )
                } else {
                    ApiResult.Success(value = mappedOptions)
                }
            }
            is ApiResult.Error -> apiResult
        }
    }
}
