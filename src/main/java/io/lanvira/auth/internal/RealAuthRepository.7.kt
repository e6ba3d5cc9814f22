package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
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
 * Link calls go through the shared KtorWrapper, so its client, headers and network state apply;
 * failures come back as ApiResult errors instead of being thrown.
 */
@Inject
class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
) : AuthRepository {
    // Sends a link request for the given link type and maps the raw response to an internal user.
    override suspend fun link(
        linkType: LinkType,
        authToken: String,
    ): ApiResult<InternalLanviraUser> {
        val linkResponseApiResponse: ApiResult<String> =
            when (linkType) {
                is LinkType.Passkey -> linkPasskey(linkType, authToken)
                else -> {
                    val resource = LinkAccountResource(apiPath(linkType))
                    val body = requestBody(linkType)
                    val authorization = AuthType.Authorization(authToken)
                    // Only a confirmed disconnect skips the request; an unknown network state
                    // still attempts it.
                    if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
                        ApiResult.Error.NoNetworkError
                    } else {
                        try {
                            val jsonResponse =
                                ktorWrapper.ktorProvider.httpClient.post(resource) {
                                    ktorWrapper.addAdditionalHeaders(this, authorization)
                                    setBody(body)
                                }
                            // A body that cannot be read as a String becomes a GenericError here
                            // rather than reaching the catch clauses below.
                            val rawResponse = runCatching { jsonResponse.body<String>() }
                            val result: ApiResult<String> =
                                rawResponse.fold(
                                    onSuccess = { ApiResult.Success(it) },
                                    onFailure = {
                                        ApiResult.Error.GenericError(
                                            it,
                                            "The was an issue decoding the network response.",
                                        )
                                    },
                                )
                            result
                        } catch (ex: ClientRequestException) {
                            val errorLanviraResponse =
                                runCatching {
                                    ex.response.body<LanviraHttpErrorResponse?>()
                                }.getOrNull()
                            ApiResult.Error.HttpError(
                                ex.response.status.value,
                                errorLanviraResponse,
                                ex,
                                errorLanviraResponse?.error ?: "Something went wrong",
                            )
                        } catch (ex: HttpExceptions) {
                            val errorLanviraResponse =
                                runCatching {
                                    ex.response.body<LanviraHttpErrorResponse?>()
                                }.getOrNull()
                            ApiResult.Error.HttpError(
                                ex.response.status.value,
                                errorLanviraResponse,
                                ex,
                                errorLanviraResponse?.error ?: "Something went wrong",
                            )
                        } catch (ex: SerializationException) {
                            ApiResult.Error.SerializationError(
                                ex,
                                "Something went wrong while serializing the response",
                            )
                        } catch (ex: Exception) {
                            ApiResult.Error.GenericError(ex, "Something went wrong")
                        }
                    }
                }
            }

        // Each mapping stage passes earlier errors through unchanged, so the first failure is the
        // one returned.
        val userResponse: ApiResult<LanviraUserResponse> =
            when (linkResponseApiResponse) {
                is ApiResult.Success -> {
                    val response = authSessionResponseDeserializer.deserializeRawUser(linkResponseApiResponse.value)
                    if (response == null) {
                        // Produces, for example, "Failed to map String to LanviraUserResponse"; a
                        // null from the deserializer is reported as a SerializationError.
                        val message =
                            "Failed to map ${String::class.simpleName} to ${LanviraUserResponse::class.simpleName}"
                        ApiResult.Error.SerializationError(Throwable(message), message)
                    } else {
                        ApiResult.Success(response)
                    }
                }
                is ApiResult.Error -> linkResponseApiResponse
            }

        val internalUser: ApiResult<InternalLanviraUser> =
            when (userResponse) {
                is ApiResult.Success -> {
                    val user = userResponse.value.toInternalLanviraUser()
                    // A response that cannot be converted to an internal user is also reported as
                    // a SerializationError, not as a success.
                    if (user == null) {
                        val message =
                            "Failed to map ${LanviraUserResponse::class.simpleName} to ${InternalLanviraUser::class.simpleName}"
                        ApiResult.Error.SerializationError(Throwable(message), message)
                    } else {
                        ApiResult.Success(user)
                    }
                }
                is ApiResult.Error -> userResponse
            }

        return internalUser
    }

}
