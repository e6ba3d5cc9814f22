package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.resources
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.resources.href
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.UpdateAccountType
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
 * Sends account updates to the auth API and maps each reply to an InternalLanviraUser result.
 */
@Inject
internal class RealAuthRepository(
  private val ktorWrapper: KtorWrapper,
  private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
) : AuthRepository {
    /**
     * Returns an error result instead of throwing for network, HTTP, decoding and mapping
     * failures.
     */
    override suspend fun update(
        accountType: UpdateAccountType,
        authToken: String,
    ): ApiResult<InternalLanviraUser> {
        val resource = UpdateAccountResource(
            suffix = accountType.apiPath
        )
        val body = accountType.requestBody
        val authType = AuthType.Authorization(authToken)

        // Only a confirmed disconnect skips the request; an unknown network state still attempts
        // the call.
        val stringResult: ApiResult<String> =
            if (isConfirmedDisconnected(ktorWrapper.networkStateManager.getCurrent())) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    // POST to the update resource with the auth headers and the account body
                    val builder = HttpRequestBuilder()
                    // Builds the request URL from the resource, using the client's resources
                    // format.
                    href(
                        client.resources().resourcesFormat,
                        UpdateAccountResource.serializer(),
                        resource,
                        builder.url
                    )
                    ktorWrapper.addAdditionalHeaders(builder, authType)
                    builder.setBody(body)
                    builder.method = HttpMethod.Post
                    val response = HttpStatement(builder, client).execute()

                    // A failure to read the body as text becomes a GenericError result instead of
                    // escaping as an exception.
                    val decoded = runCatching { response.call.body<String>() }
                    val decodeError = decoded.exceptionOrNull()
                    if (decodeError == null) {
                        ApiResult.Success(decoded.getOrThrow())
                    } else {
                        ApiResult.Error.GenericError(
                            decodeError,
                            "The was an issue decoding the network response."
                        )
                    }
                } catch (e: ClientRequestException) {
                    // The error body is optional: if it is missing or fails to parse, the message
                    // falls back to "Something went wrong".
                    val errorResponse = runCatching {
                        e.response.call.body<LanviraHttpErrorResponse?>()
                    }.getOrNull()
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorResponse,
                        e,
                        errorResponse?.error ?: "Something went wrong"
                    )
                } catch (e: HttpExceptions) {
                    val errorResponse = runCatching {
                        e.response.call.body<LanviraHttpErrorResponse?>()
                    }.getOrNull()
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorResponse,
                        e,
                        errorResponse?.error ?: "Something went wrong"
                    )
                } catch (e: SerializationException) {
                    ApiResult.Error.SerializationError(
                        e,
                        "Something went wrong while serializing the response"
                    )
                } catch (e: Exception) {
                    // Being last, this catches whatever the more specific handlers above did not,
                    // so every failure ends as an ApiResult.
                    ApiResult.Error.GenericError(e, "Something went wrong")
                }
            }

        // Errors from the request pass through unchanged; only a successful body goes on to be
        // mapped.
        val userResponseResult: ApiResult<LanviraUserResponse> = when (stringResult) {
            is ApiResult.Success -> {
                val response = authSessionResponseDeserializer.deserializeRawUser(
                    stringResult.value
                )
                // A null from the deserializer becomes a SerializationError whose message names
                // both types, e.g. "Failed to map String to LanviraUserResponse".
                if (response == null) {
                    val message =
                        "Failed to map ${String::class.simpleName} to ${LanviraUserResponse::class.simpleName}"
                    ApiResult.Error.SerializationError(Throwable(message), message)
                } else {
                    ApiResult.Success(response)
                }
            }
            is ApiResult.Error -> stringResult
        }

        return when (userResponseResult) {
            is ApiResult.Success -> {
                // A second mapping step can still fail after the JSON parsed, and that failure is
                // reported the same way.
                val user = userResponseResult.value.toInternalLanviraUser()
                if (user == null) {
                    val message =
                        "Failed to map ${LanviraUserResponse::class.simpleName} to ${InternalLanviraUser::class.simpleName}"
                    ApiResult.Error.SerializationError(Throwable(message), message)
                } else {
                    ApiResult.Success(user)
                }
            }
            is ApiResult.Error -> userResponseResult
        }
    }

}
