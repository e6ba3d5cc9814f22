package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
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
 * Auth repository that sends authenticated calls through the shared KtorWrapper.
 */
@Inject
class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {

    // Sends the passkey registration to the link endpoint and maps every failure to an ApiResult error.
    private suspend fun linkPasskey(
        linkType: LinkType.Passkey,
        authToken: String,
    ): ApiResult<String> {
        val requestBody = PasskeyRegisterRequest(
            linkType.credential.toApiFormat(),
            linkType.relyingParty,
        )
        val authType = AuthType.Authorization(authToken)

        // Only a confirmed disconnect skips the request; an unknown network state still attempts
        // the call.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            return ApiResult.Error.NoNetworkError
        }

        val httpClient = ktorWrapper.ktorProvider.httpClient

        return try {
            val response = httpClient.post(PasskeyLinkResource) {
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(requestBody)
            }
            // A decoding failure is caught here and becomes a GenericError, so it never reaches
            // the SerializationException handler below.
            val body = runCatching { response.body<String>() }
            body.fold(
                onSuccess = { createInstanceResponse ->
                    ApiResult.Success(createInstanceResponse)
                },
                onFailure = { decodingError ->
                    ApiResult.Error.GenericError(decodingError, "The was an issue decoding the network response.")
                },
            )
        } catch (clientRequest: ClientRequestException) {
            // The error body is optional; a failure to decode it leaves it null.
            val errorBody = runCatching { clientRequest.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                clientRequest.response.status.value,
                errorBody,
                clientRequest,
                errorBody?.error ?: "Something went wrong",
            )
        } catch (httpException: HttpExceptions) {
            // Handled like ClientRequestException: the status comes from the response, and a
            // generic message is used when no error body decodes.
            val errorBody = runCatching { httpException.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                httpException.response.status.value,
                errorBody,
                httpException,
                errorBody?.error ?: "Something went wrong",
            )
        } catch (serializationException: SerializationException) {
            // Response decoding failures are handled inside the try, so this mainly covers errors
            // raised while sending the request body.
            ApiResult.Error.SerializationError(serializationException, "Something went wrong while serializing the response")
        } catch (ex: Exception) {
            // This catch-all must stay last, or it would swallow the more specific errors above.
            ApiResult.Error.GenericError(ex, "Something went wrong")
        }
    }
}
