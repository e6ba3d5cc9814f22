package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LoginType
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

    // Passkey logins go through their own flows; every other login is posted to its API path.
    override suspend fun authenticate(loginType: LoginType): ApiResult<AuthSessionResponse> {
        return when (loginType) {
            is LoginType.PasskeyRegistration -> {
                convertAuthResponseToInternalSession(
                    authenticatePasskeyRegistration(loginType),
                    loginType.toLoginMethod(),
                )
            }
            is LoginType.PasskeyAuthentication -> {
                convertAuthResponseToInternalSession(
                    authenticatePasskeyAuthentication(loginType),
                    loginType.toLoginMethod(),
                )
            }
            else -> {
                val apiPath = loginType.apiPath()
                val resource = AuthenticateResource(apiPath)
                val body = loginType.requestBody()
                val authType = AuthType.None
                // Only a confirmed disconnect skips the request. An unknown network state still
                // attempts the call, and the offline case still goes through the same conversion
                // as any other error.
                if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                    return convertAuthResponseToInternalSession(
                        ApiResult.Error.NoNetworkError,
                        loginType.toLoginMethod(),
                    )
                }
                val client = ktorWrapper.ktorProvider.httpClient
                // Both steps are caught separately. A failed request goes to the branches below,
                // and a response whose body cannot be read as a String becomes a GenericError.
                val networkResult: ApiResult<String> = runCatching {
                    client.post(resource) {
                        // this@post is the request builder, so the extra headers are added for
                        // AuthType.None.
                        ktorWrapper.addAdditionalHeaders(this@post, authType)
                        setBody(body)
                    }
                }
                    .fold(
                        onSuccess = { httpResponse ->
                            val bodyResult = runCatching { httpResponse.body<String>() }
                                .fold(
                                    onSuccess = { body -> ApiResult.Success(body) },
                                    onFailure = { error ->
                                        ApiResult.Error.GenericError(
                                            error,
                                            "The was an issue decoding the network response."
                                        )
                                    }
                                )
                            bodyResult
                        },
                        onFailure = { error ->
                            when (error) {
                                is ClientRequestException -> {
                                    // Reading the error body may fail. runCatching turns that into
                                    // a null errorObject, so the status code is still reported and
                                    // the message falls back to the generic text.
                                    val errorObject = runCatching { error.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                                    ApiResult.Error.HttpError(
                                        error.response.status.value,
                                        errorObject,
                                        error,
                                        errorObject?.error ?: "Something went wrong"
                                    )
                                }

                                is HttpExceptions -> {
                                    // This is handled the same way as ClientRequestException:
                                    // status code, the parsed error object if any, and the
                                    // server's error message when present.
                                    val errorObject = runCatching { error.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                                    ApiResult.Error.HttpError(
                                        error.response.status.value,
                                        errorObject,
                                        error,
                                        errorObject?.error ?: "Something went wrong"
                                    )
                                }

                                is SerializationException -> {
                                    ApiResult.Error.SerializationError(
                                        error,
                                        "Something went wrong while serializing the response"
                                    )
                                }

                                is Exception -> {
                                    // Any remaining Exception becomes a GenericError. Throwables
                                    // that are not Exceptions are rethrown rather than wrapped.
                                    ApiResult.Error.GenericError(error, "Something went wrong")
                                }

                                else -> throw error
                            }
                        }
                    )
                // Success and every error result are converted with the login method, so callers
                // always get an ApiResult back.
                convertAuthResponseToInternalSession(networkResult, loginType.toLoginMethod())
            }
        }
    }

}
