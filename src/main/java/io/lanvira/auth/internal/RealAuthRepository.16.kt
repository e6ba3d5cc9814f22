package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject
class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {
    // Sends the logout request and turns its outcome, or any failure, into an ApiResult.
    override suspend fun logoutSession(accessToken: String): ApiResult<Unit> {
        val resource = LogoutSessionResource
        // An empty map is still set as the body.
        val body: Map<String, String> = emptyMap()
        val authType = AuthType.Authorization(accessToken)
        // A confirmed disconnect returns NoNetworkError before any request is sent.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorWrapper.ktorProvider.httpClient
        return try {
            val response = client.post(resource) {
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(body)
            }
            // Decoding failures are folded here into GenericError, so a SerializationException
            // from reading the response never reaches the catch below.
            runCatching { response.body<Unit>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(it, "The was an issue decoding the network response.")
                },
            )
        } catch (e: ClientRequestException) {
            // Try to read the server's error body; a failure to decode it leaves it null.
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            // The fallback message covers a missing or undecodable error body.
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
            // Only exceptions raised while building or sending the request land here, since
            // response decoding is wrapped above.
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            // This must stay last so the more specific handlers above take precedence.
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }
}
