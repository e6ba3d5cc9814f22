package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.get
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.RefreshUserResult
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.RefreshUserResponse
import io.lanvira.auth.session.internal.toInternalLanviraUser
import io.lanvira.logging.LanviraLogger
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
    private val lanviraLogger: LanviraLogger,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
) : AuthRepository {

    /**
     * Runs in three stages (fetch the raw body, deserialize it, map it to the result), and any
     * stage's error is returned unchanged without running later stages.
     */
    override suspend fun refreshUser(authToken: String): ApiResult<RefreshUserResult> {
        val authorization = AuthType.Authorization(authToken)
        val fetchResult: ApiResult<String> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                // Every exception is turned into an ApiResult, so callers get an error value
                // rather than a throw.
                try {
                    val response =
                        client.get(RefreshUserResource) {
                            ktorWrapper.addAdditionalHeaders(this, authorization)
                        }
                    // Failures while reading the body are reported as a decoding problem
                    runCatching { response.body<String>() }.fold(
                        onSuccess = { ApiResult.Success(it) },
                        onFailure = {
                            ApiResult.Error.GenericError(it, "The was an issue decoding the network response.")
                        },
                    )
                } catch (e: ClientRequestException) {
                    // The error body may be absent or malformed; that yields null and the fallback
                    // message instead of a second exception.
                    val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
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
                    ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
                } catch (e: Exception) {
                    ApiResult.Error.GenericError(e, "Something went wrong")
                }
            }

        val userResult: ApiResult<RefreshUserResponse> =
            when (fetchResult) {
                is ApiResult.Success -> {
                    lanviraLogger.internal("users/me response received")
                    val response = authSessionResponseDeserializer.deserializeUser(fetchResult.value)
                    // A null from the deserializer becomes a SerializationError whose message
                    // names both types, e.g. "Failed to map String to RefreshUserResponse".
                    if (response == null) {
                        val message =
                            "Failed to map ${String::class.simpleName} to ${RefreshUserResponse::class.simpleName}"
                        ApiResult.Error.SerializationError(
                            throwable = Throwable(message),
                            message = message,
                        )
                    } else {
                        ApiResult.Success(response)
                    }
                }
                is ApiResult.Error -> fetchResult
            }

        return when (userResult) {
            is ApiResult.Success -> {
                val response = userResult.value
                // The identity token is passed through as received, alongside the converted user.
                val lanviraUser = response.user.toInternalLanviraUser()
                val identityToken = response.identityToken
                ApiResult.Success(RefreshUserResult(lanviraUser, identityToken))
            }
            is ApiResult.Error -> userResult
        }
    }
}
