package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LoginType
import io.lanvira.auth.passkey.PasskeyRegisterRequest
import io.lanvira.auth.passkey.toApiFormat
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

/**
 * Passkey registration: builds the request, sends it through the Ktor client, and maps
 * any failure to an ApiResult.
 */
@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {

    private suspend fun authenticatePasskeyRegistration(
        loginType: LoginType.PasskeyRegistration,
    ): ApiResult<String> {
        // Fallback text that is replaced by the server's own error message whenever the error body
        // decodes and carries one.
        var message = "Something went wrong"

        val request =
            PasskeyRegisterRequest(
                credential = loginType.credential.toApiFormat(),
                relyingParty = loginType.relyingParty,
            )
        val authType: AuthType = AuthType.None
        // Only a confirmed disconnect returns early; an unknown network state still attempts the
        // request.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorWrapper.ktorProvider.httpClient

        try {
            val response =
                client.post(PasskeyRegisterResource) {
                    ktorWrapper.addAdditionalHeaders(this, authType)
                    setBody(request)
                }
            // A response that cannot be decoded is reported as a generic error.
            val decoded = runCatching { response.body<String>() }
            val decodeError = decoded.exceptionOrNull()
            return if (decodeError == null) {
                ApiResult.Success(decoded.getOrThrow())
            } else {
                ApiResult.Error.GenericError(
                    decodeError,
                    message = "The was an issue decoding the network response.",
                )
            }
        } catch (error: ClientRequestException) {
            // If the error body cannot be decoded, null keeps the HTTP status and the fallback
            // message instead of throwing out of the catch block.
            val errorBody =
                try {
                    error.response.body<LanviraHttpErrorResponse?>()
                } catch (e: Throwable) {
                    null
                }
            val statusCode = error.response.status.value
            errorBody?.error?.let { responseError ->
                message = responseError
            }
            return ApiResult.Error.HttpError(statusCode, errorBody, cause = error, message = message)
        } catch (e: HttpExceptions) {
            val errorBody =
                try {
                    e.response.body<LanviraHttpErrorResponse?>()
                } catch (e: Throwable) {
                    null
                }
            val statusCode = e.response.status.value
            errorBody?.error?.let { responseError ->
                message = responseError
            }

            return ApiResult.Error.HttpError(statusCode, errorBody, cause = e, message = message)
        } catch (error: SerializationException) {
            return ApiResult.Error.SerializationError(
                serializationError = error,
                message = "Something went wrong while serializing the response",
            )
        } catch (e: Exception) {
            return ApiResult.Error.GenericError(e, message = "Something went wrong")
        }
    }

}
