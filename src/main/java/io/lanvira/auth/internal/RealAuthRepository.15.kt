package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.session.internal.AuthSessionResponse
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
    override suspend fun refreshSession(
        authToken: String,
        refreshToken: String,
        currentLoginMethod: LoginMethod,
    ): ApiResult<AuthSessionResponse> {
        val body =
            mapOf(
                "refresh_token" to refreshToken,
            )
        val authorization = AuthType.Authorization(authToken)

        val response: ApiResult<String> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val httpClient = ktorWrapper.ktorProvider.httpClient
                try {
                    val httpResponse =
                        httpClient.post(RefreshSessionResource) {
                            // The auth token is sent as the Authorization header, together with
                            // whatever headers addAdditionalHeaders adds.
                            ktorWrapper.addAdditionalHeaders(this, authorization)
                            setBody(body)
                        }
                    // The body is read as a raw string and turned into a session by
                    // convertAuthResponseToInternalSession, so a failed read becomes a
                    // GenericError instead of escaping.
                    runCatching { httpResponse.body<String>() }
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
                    // The error body is optional; a body that fails to decode is treated as absent.
                    val errorResponse =
                        runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorResponse,
                        e,
                        errorResponse?.error ?: "Something went wrong",
                    )
                } catch (e: HttpExceptions) {
                    // Handled the same way as ClientRequestException: the status code, an optional
                    // error body, and that body's message when present.
                    val errorResponse =
                        runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorResponse,
                        e,
                        errorResponse?.error ?: "Something went wrong",
                    )
                } catch (e: SerializationException) {
                    // This catch comes before the Exception catch so serialization failures keep
                    // their own error type.
                    ApiResult.Error.SerializationError(
                        e,
                        "Something went wrong while serializing the response",
                    )
                } catch (e: Exception) {
                    ApiResult.Error.GenericError(e, "Something went wrong")
                }
            }

        // Every outcome, including the no-network and error results, goes through the same
        // conversion with the current login method.
        return convertAuthResponseToInternalSession(response, currentLoginMethod)
    }
}
