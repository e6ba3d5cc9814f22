package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.passkey.ApiRegistrationOptionsResponse
import io.lanvira.auth.passkey.RegistrationOptions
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
internal class RealAuthRepository(private val ktorWrapper: KtorWrapper) : AuthRepository {

    // Requests passkey registration options and maps the API response (or any failure) to an ApiResult.
    override suspend fun generatePasskeySignupOptions(
        relyingParty: String,
    ): ApiResult<RegistrationOptions> {
        val body = toPasskeyInitRequestBody(relyingParty)
        val authType = AuthType.None

        val result: ApiResult<ApiRegistrationOptionsResponse> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val lanviraHttpClient = ktorWrapper.ktorProvider.httpClient
                try {
                    val resource = PasskeyRegisterInitResource
                    val httpResponse = lanviraHttpClient.post(resource) {
                        ktorWrapper.addAdditionalHeaders(this, authType)
                        setBody(body)
                    }
                    // A response that cannot be decoded is reported as a generic error.
                    val decoded = runCatching { httpResponse.body<ApiRegistrationOptionsResponse>() }
                    // runCatching keeps a body-decoding failure out of the SerializationException
                    // branch below, so that branch never sees failures to decode this success
                    // body.
                    val decodeError = decoded.exceptionOrNull()
                    if (decodeError == null) {
                        ApiResult.Success(decoded.getOrThrow())
                    } else {
                        ApiResult.Error.GenericError(
                            throwable = decodeError,
                            message = "The was an issue decoding the network response.",
                        )
                    }
                } catch (ex: ClientRequestException) {
                    // Decoding of the error body is best-effort. An empty or malformed body yields
                    // a null apiResponse and the fallback message, but the result is still an
                    // HttpError carrying the real status code.
                    val errorResponse = runCatching {
                        ex.response.body<LanviraHttpErrorResponse?>()
                    }.getOrNull()
                    val errorMessage = errorResponse?.error ?: "Something went wrong"
                    ApiResult.Error.HttpError(
                        httpStatusCode = ex.response.status.value,
                        apiResponse = errorResponse,
                        throwable = ex,
                        message = errorMessage,
                    )
                } catch (ex: HttpExceptions) {
                    val errorResponse = runCatching {
                        ex.response.body<LanviraHttpErrorResponse?>()
                    }.getOrNull()
                    val errorMessage = errorResponse?.error ?: "Something went wrong"
                    ApiResult.Error.HttpError(
                        httpStatusCode = ex.response.status.value,
                        apiResponse = errorResponse,
                        throwable = ex,
                        message = errorMessage,
                    )
                } catch (ex: SerializationException) {
                    ApiResult.Error.SerializationError(
                        ex,
                        "Something went wrong while serializing the response",
                    )
                } catch (ex: Exception) {
                    // Any other failure, including transport errors, becomes a GenericError, so no
                    // exception escapes this method.
                    ApiResult.Error.GenericError(
                        throwable = ex,
                        message = "Something went wrong",
                    )
                }
            }

        return when (result) {
            is ApiResult.Success -> {
                // Even after a successful HTTP call and decode, a null mapping result is returned
                // as a SerializationError rather than Success.
                val options = result.value.options.toNative()
                if (options == null) {
                    val message = "Failed to map ${ApiRegistrationOptionsResponse::class.simpleName} to ${RegistrationOptions::class.simpleName}"
                    ApiResult.Error.SerializationError(Throwable(message), message)
                } else {
                    ApiResult.Success(options)
                }
            }
            is ApiResult.Error -> result
        }
    }
}
