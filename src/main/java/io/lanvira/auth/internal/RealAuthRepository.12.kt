package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.passkey.PasskeyUnlinkRequest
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

@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
) : AuthRepository {

    /**
     * Unlinks a passkey and returns the updated user. Every failure is returned as an
     * ApiResult.Error, and any error from an earlier stage is passed on unchanged.
     */
    override suspend fun unlinkPasskey(
        credentialId: String,
        removeAsMfa: Boolean,
        authToken: String,
        mfaToken: String?
    ): ApiResult<InternalLanviraUser> {
        val resource = UnlinkAccountResource("passkeys")
        val request = PasskeyUnlinkRequest(credentialId, removeAsMfa)
        val authorization = AuthType.Authorization(authToken)

        // Only a confirmed disconnection skips the request; an unknown network state still tries
        // to send it.
        val rawResult: ApiResult<String> = if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            ApiResult.Error.NoNetworkError
        } else {
            val client = ktorWrapper.ktorProvider.httpClient
            try {
                val response = client.post(resource) {
                    // The MFA header is added only when an MFA token is supplied.
                    mfaToken?.let {
                        headers {
                            append("lanvira-mfa-token", it)
                        }
                    }
                    ktorWrapper.addAdditionalHeaders(this, authorization)
                    setBody(request)
                }

                // The body is read as a raw String here and decoded by the deserializer below, so
                // a body that can't be read becomes a GenericError instead of an exception.
                runCatching<String> {
                    response.body()
                }.fold(
                    onSuccess = { ApiResult.Success(it) },
                    onFailure = {
                        ApiResult.Error.GenericError(
                            it,
                            "The was an issue decoding the network response."
                        )
                    }
                )
            } catch (e: ClientRequestException) {
                // The error body is optional; fall back to a generic message when it can't be read.
                val errorResponse = runCatching<LanviraHttpErrorResponse?> { e.response.body() }.getOrNull()
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    errorResponse,
                    e,
                    errorResponse?.error ?: "Something went wrong"
                )
            } catch (e: HttpExceptions) {
                // Mapped the same way as ClientRequestException, including the fallback message
                // when the error body can't be read.
                val errorResponse = runCatching<LanviraHttpErrorResponse?> { e.response.body() }.getOrNull()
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
                // This must stay last, because any catch placed after it would never be reached.
                ApiResult.Error.GenericError(e, "Something went wrong")
            }
        }

        val userResponseResult: ApiResult<LanviraUserResponse> = when (rawResult) {
            is ApiResult.Success -> {
                // A null result means the raw body didn't decode, and is reported as "Failed to
                // map String to LanviraUserResponse".
                val userResponse = authSessionResponseDeserializer.deserializeRawUser(rawResult.value)
                if (userResponse == null) {
                    val message = "Failed to map ${String::class.simpleName} to ${LanviraUserResponse::class.simpleName}"
                    ApiResult.Error.SerializationError(Throwable(message), message)
                } else {
                    ApiResult.Success(userResponse)
                }
            }
            is ApiResult.Error -> rawResult
        }

        return when (userResponseResult) {
            is ApiResult.Success -> {
                // A null result here also becomes a SerializationError, which names both types in
                // its message.
                val user = userResponseResult.value.toInternalLanviraUser()
                if (user == null) {
                    val message = "Failed to map ${LanviraUserResponse::class.simpleName} to ${InternalLanviraUser::class.simpleName}"
                    ApiResult.Error.SerializationError(Throwable(message), message)
                } else {
                    ApiResult.Success(user)
                }
            }
            is ApiResult.Error -> userResponseResult
        }
    }
}
