package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.TransferType
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.auth.session.internal.toInternalLanviraUser
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

/**
 * Sends an account transfer request and turns every failure into an ApiResult.Error instead of
 * throwing.
 */
@Inject
class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
) : AuthRepository {

    override suspend fun transfer(
        transferType: TransferType,
        authToken: String
    ): ApiResult<InternalLanviraUser> {
        val resource = TransferAccountResource(apiPath(transferType))
        val body = requestBody(transferType)
        val authorization = AuthType.Authorization(authToken)

        // POST the transfer request and read the raw response body as a string.
        val networkResult: ApiResult<String> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                // Only a confirmed disconnect skips the request, so an unknown network state still
                // attempts the POST.
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    val response = client.post(resource) {
                        ktorWrapper.addAdditionalHeaders(this, authorization)
                        setBody(body)
                    }
                    // A failure while reading the body is caught here and becomes a GenericError,
                    // so it never reaches the catch blocks below.
                    runCatching { response.body<String>() }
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
                    // The error body may be missing or unparseable; it is then null and the
                    // message falls back to "Something went wrong".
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
                    ApiResult.Error.SerializationError(
                        e,
                        "Something went wrong while serializing the response",
                    )
                } catch (e: Exception) {
                    ApiResult.Error.GenericError(e, "Something went wrong")
                }
            }

        // Network errors pass through unchanged; only a successful string moves on to
        // deserialization.
        val userResponseResult: ApiResult<LanviraUserResponse> = when (networkResult) {
            is ApiResult.Success -> {
                authSessionResponseDeserializer.deserializeRawUser(networkResult.value)
                    ?.let { response -> ApiResult.Success(response) }
                    ?: run {
                        // Builds, for example, "Failed to map String to LanviraUserResponse".
                        val message = "Failed to map ${String::class.simpleName} to " +
                            "${LanviraUserResponse::class.simpleName}"
                        ApiResult.Error.SerializationError(Throwable(message), message)
                    }
            }
            is ApiResult.Error -> networkResult
        }

        return when (userResponseResult) {
            is ApiResult.Success -> {
                // A null from the mapping means the response lacks what InternalLanviraUser needs,
                // so it is reported as a SerializationError, not a network error.
                userResponseResult.value.toInternalLanviraUser()
                    ?.let { user -> ApiResult.Success(user) }
                    ?: run {
                        val message = "Failed to map ${LanviraUserResponse::class.simpleName} to " +
                            "${InternalLanviraUser::class.simpleName}"
                        ApiResult.Error.SerializationError(Throwable(message), message)
                    }
            }
            is ApiResult.Error -> userResponseResult
        }
    }
}
