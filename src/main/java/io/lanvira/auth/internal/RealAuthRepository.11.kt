package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.UnlinkAccountType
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

    // Unlinks an account: calls the backend and maps the outcome, including HTTP and decoding
    // failures, to an ApiResult.
    override suspend fun unlink(
        accountType: UnlinkAccountType,
        authToken: String,
        mfaToken: String?,
    ): ApiResult<InternalLanviraUser> {
        val resource = UnlinkAccountResource(accountType.apiPath())
        val requestBody = accountType.requestBody()
        val authorization = AuthType.Authorization(authToken)

        // Only a confirmed disconnect skips the request; any other network state still tries the
        // call, so failures there surface as HTTP or generic errors.
        val unlinkedUser: ApiResult<String> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    val response = client.post(resource) {
                        // The MFA header is sent only when a token is given; otherwise the request
                        // carries the authorization alone.
                        if (mfaToken != null) {
                            headers {
                                append("lanvira-mfa-token", mfaToken)
                            }
                        }
                        ktorWrapper.addAdditionalHeaders(this, authorization)
                        setBody(requestBody)
                    }
                    // The body is read as a raw String and decoded in two later steps. A failure
                    // to read it here becomes a GenericError, not a SerializationError.
                    runCatching { response.body<String>() }.fold(
                        onSuccess = { ApiResult.Success(it) },
                        onFailure = {
                            ApiResult.Error.GenericError(it, "The was an issue decoding the network response.")
                        },
                    )
                } catch (e: ClientRequestException) {
                    // Best effort to read the backend's error payload; a failure to decode it is ignored.
                    val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorResponse,
                        e,
                        errorResponse?.error ?: "Something went wrong",
                    )
                } catch (e: HttpExceptions) {
                    // HttpExceptions map to the same HttpError shape as ClientRequestException,
                    // with the same best-effort payload read and fallback message.
                    val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorResponse,
                        e,
                        errorResponse?.error ?: "Something went wrong",
                    )
                } catch (e: SerializationException) {
                    // This catch must stay above the Exception catch, or serialization failures
                    // would be reported as generic errors.
                    ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
                } catch (e: Exception) {
                    ApiResult.Error.GenericError(e, "Something went wrong")
                }
            }

        // Each stage passes an earlier error through unchanged. A null from deserializeRawUser
        // becomes a SerializationError.
        val deserializedUser: ApiResult<LanviraUserResponse> = when (unlinkedUser) {
            is ApiResult.Success ->
                authSessionResponseDeserializer.deserializeRawUser(unlinkedUser.value)
                    ?.let { user -> ApiResult.Success(user) }
                    ?: ApiResult.Error.SerializationError(
                        Throwable("Failed to map ${String::class.simpleName} to ${LanviraUserResponse::class.simpleName}"),
                        "Failed to map ${String::class.simpleName} to ${LanviraUserResponse::class.simpleName}",
                    )
            is ApiResult.Error -> unlinkedUser
        }

        // A null from toInternalLanviraUser also becomes a SerializationError, so callers get
        // Success only when both mappings produced a user.
        return when (deserializedUser) {
            is ApiResult.Success ->
                deserializedUser.value.toInternalLanviraUser()?.let { user ->
                    ApiResult.Success(user)
                } ?: ApiResult.Error.SerializationError(
                    Throwable("Failed to map ${LanviraUserResponse::class.simpleName} to ${InternalLanviraUser::class.simpleName}"),
                    "Failed to map ${LanviraUserResponse::class.simpleName} to ${InternalLanviraUser::class.simpleName}",
                )
            is ApiResult.Error -> deserializedUser
        }
    }
}
