package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.RawAuthSessionResponse
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.MapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

/**
 * Sends auth requests through KtorWrapper and reports every outcome as an ApiResult instead of
 * throwing.
 */
@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
    private val lanviraLogger: LanviraLogger,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
    private val mapRawAuthSessionResponseToAuthSessionResponse: MapRawAuthSessionResponseToAuthSessionResponse,
) : AuthRepository {

    /**
     * Errors come back as values. Network, HTTP, decoding and rejected-OTP cases each map to their
     * own ApiResult.Error.
     */
    override suspend fun sendOtp(otpRequestType: OtpRequestType): ApiResult<Unit> {
        val unknownErrorMessage = "Something went wrong"
        val resource = SendOtpResource(apiPath = otpRequestType.apiPath())
        val requestBody = otpRequestType.requestBody()
        val authType: AuthType = AuthType.None
        val result: ApiResult<OtpInitResponse> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                // The catch clauses run most specific first, so client errors and HttpExceptions
                // become HttpError before the Exception fallback turns anything else into
                // GenericError.
                try {
                    val response = client.post(resource) {
                        ktorWrapper.addAdditionalHeaders(this, authType)
                        setBody(requestBody)
                    }
                    // A body that fails to decode is reported as GenericError here, not through
                    // the SerializationException catch below.
                    val decoded = runCatching { response.body<OtpInitResponse>() }
                    val decodeError = decoded.exceptionOrNull()
                    if (decodeError == null) {
                        ApiResult.Success(decoded.getOrThrow())
                    } else {
                        ApiResult.Error.GenericError(
                            error = decodeError,
                            message = "The was an issue decoding the network response.",
                        )
                    }
                } catch (e: ClientRequestException) {
                    // The error body is optional and may not parse. Either way the result falls
                    // back to null and the generic message, so the status code is still reported.
                    val errorResponse = runCatching {
                        e.response.body<LanviraHttpErrorResponse?>()
                    }.getOrNull()
                    ApiResult.Error.HttpError(
                        statusCode = e.response.status.value,
                        errorResponse = errorResponse,
                        error = e,
                        message = errorResponse?.error ?: unknownErrorMessage,
                    )
                } catch (e: HttpExceptions) {
                    val errorResponse = runCatching {
                        e.response.body<LanviraHttpErrorResponse?>()
                    }.getOrNull()
                    ApiResult.Error.HttpError(
                        statusCode = e.response.status.value,
                        errorResponse = errorResponse,
                        error = e,
                        message = errorResponse?.error ?: unknownErrorMessage,
                    )
                } catch (e: SerializationException) {
                    ApiResult.Error.SerializationError(
                        error = e,
                        message = "Something went wrong while serializing the response",
                    )
                } catch (e: Exception) {
                    ApiResult.Error.GenericError(
                        error = e,
                        message = unknownErrorMessage,
                    )
                }
            }

        // A 2xx response whose success flag is false is still turned into an error, so callers get
        // Success only when the server confirms the OTP was sent.
        return when (result) {
            is ApiResult.Error -> result
            is ApiResult.Success -> {
                if (result.value.success) {
                    ApiResult.Success(Unit)
                } else {
                    ApiResult.Error.GenericError(
                        error = AuthenticationException("Error sending OTP."),
                        message = "Error sending OTP.",
                    )
                }
            }
        }
    }

    /**
     * Converts in two steps, JSON to a raw session and then to the internal session. A null from
     * either step becomes SerializationError, and an incoming error passes through unchanged.
     */
    private fun convertAuthResponseToInternalSession(
        authResponse: ApiResult<String>,
        loginMethod: LoginMethod,
    ): ApiResult<AuthSessionResponse> {
        val rawResult: ApiResult<RawAuthSessionResponse> = when (authResponse) {
            is ApiResult.Success -> {
                val jsonResponse = authResponse.value
                lanviraLogger.internal("Authenticate API raw JSON response:\n$jsonResponse")
                authSessionResponseDeserializer.deserialize(jsonResponse).let { response ->
                    if (response == null) {
                        val errorMessage = "Failed to map ${String::class.simpleName} to ${RawAuthSessionResponse::class.simpleName}"
                        ApiResult.Error.SerializationError(error = Throwable(errorMessage), message = errorMessage)
                    } else {
                        ApiResult.Success(response)
                    }
                }
            }
            is ApiResult.Error -> authResponse
        }
        return when (rawResult) {
            is ApiResult.Success -> {
                val response = rawResult.value
                lanviraLogger.internal("Authenticate API response: $response")
                mapRawAuthSessionResponseToAuthSessionResponse(response, loginMethod).let {
                    if (it == null) {
                        val errorMessage = "Failed to map ${RawAuthSessionResponse::class.simpleName} to ${AuthSessionResponse::class.simpleName}"
                        ApiResult.Error.SerializationError(error = Throwable(errorMessage), message = errorMessage)
                    } else {
                        ApiResult.Success(it)
                    }
                }
            }
            is ApiResult.Error -> rawResult
        }
    }
}
