package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.siwe.GenerateSiweMessageResponse
import io.lanvira.auth.siwe.InternalSiweMessage
import io.lanvira.auth.siwe.toInternalSiweMessage
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthRepository(private val ktorWrapper: KtorWrapper) : AuthRepository {
    /**
     * Requests a SIWE message for walletAddress; network, HTTP and decoding failures come back as
     * ApiResult.Error rather than being thrown.
     */
    override suspend fun generateSiweMessage(walletAddress: String): ApiResult<InternalSiweMessage> {
        val body = mapOf("address" to walletAddress)
        val authType: AuthType = AuthType.None
        val apiResult: ApiResult<GenerateSiweMessageResponse> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    val response = client.post(SiweInitResource) {
                        ktorWrapper.addAdditionalHeaders(this, authType)
                        setBody(body)
                    }
                    // Decoding failures are reported separately from transport failures
                    runCatching { response.body<GenerateSiweMessageResponse>() }.fold(
                        onSuccess = { ApiResult.Success(it) },
                        onFailure = {
                            ApiResult.Error.GenericError(
                                it,
                                "The was an issue decoding the network response.",
                            )
                        },
                    )
                } catch (e: ClientRequestException) {
                    // Parsing the error body is best-effort: an empty or malformed body leaves
                    // errorResponse null, and the HttpError falls back to a generic message while
                    // keeping the status code.
                    val errorResponse = runCatching {
                        e.response.body<LanviraHttpErrorResponse?>()
                    }.getOrNull()
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorResponse,
                        e,
                        errorResponse?.error ?: "Something went wrong",
                    )
                } catch (e: HttpExceptions) {
                    // Mapped exactly like ClientRequestException, so both exception types produce
                    // the same HttpError shape.
                    val errorResponse = runCatching {
                        e.response.body<LanviraHttpErrorResponse?>()
                    }.getOrNull()
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorResponse,
                        e,
                        errorResponse?.error ?: "Something went wrong",
                    )
                } catch (e: SerializationException) {
                    // These specific catches must stay ahead of the Exception catch, which would
                    // otherwise absorb them as GenericError.
                    ApiResult.Error.SerializationError(
                        e,
                        "Something went wrong while serializing the response",
                    )
                } catch (e: Exception) {
                    ApiResult.Error.GenericError(e, "Something went wrong")
                }
            }

        // Errors pass through unchanged; only a Success is mapped further.
        return when (val result = apiResult) {
            is ApiResult.Success -> {
                val internalSiweMessage = result.value.toInternalSiweMessage()
                // A null mapping result is reported as a SerializationError whose throwable and
                // message carry the same text.
                return if (internalSiweMessage != null) {
                    ApiResult.Success(internalSiweMessage)
                } else {
                    val message =
                        "Failed to map ${GenerateSiweMessageResponse::class.simpleName} to ${InternalSiweMessage::class.simpleName}"

                    ApiResult.Error.SerializationError(
                        throwable = Throwable(message),
                        message = message,
                    )
                }
            }

            is ApiResult.Error -> result
        }
    }
}
