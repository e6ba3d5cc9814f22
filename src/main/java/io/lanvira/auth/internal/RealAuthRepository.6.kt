package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.oAuth.OAuthInitRequest
import io.lanvira.auth.oAuth.OAuthInitResponse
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
    override suspend fun generateOAuthUrl(
        oAuthInitRequest: OAuthInitRequest,
        authToken: String?,
    ): ApiResult<OAuthInitResponse> {
        // Keys are the wire field names the endpoint expects.
        val map =
            mapOf(
                "provider" to oAuthInitRequest.provider.toRequestBody(),
                "redirect_to" to oAuthInitRequest.redirectUri,
                "code_challenge" to oAuthInitRequest.codeChallenge,
                "state_code" to oAuthInitRequest.stateCode,
            )

        // A null token sends no Authorization header.
        val authType = authToken?.let { AuthType.Authorization(it) } ?: AuthType.None

        // Only a confirmed disconnect short-circuits; an unknown network state still attempts the
        // request.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }

        val client = ktorWrapper.ktorProvider.httpClient
        return try {
            val response =
                client.post(OauthInitResource) {
                    ktorWrapper.addAdditionalHeaders(this, authType)
                    setBody(map)
                }

            // Decoding is wrapped here, so a malformed success body becomes a GenericError and
            // never reaches the SerializationException catch below.
            runCatching { response.body<OAuthInitResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(it, "The was an issue decoding the network response.")
                },
            )
        } catch (e: ClientRequestException) {
            // The error body is optional; a body that can't be decoded is treated as missing.
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong",
            )
        } catch (e: HttpExceptions) {
            // Handled the same way as ClientRequestException, with the status code and an optional
            // decoded error body.
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong",
            )
        } catch (e: SerializationException) {
            // Reached only for serialization failures outside the success-body decode, such as
            // encoding the request.
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            // Must stay last so the specific catches above take precedence.
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

}
