/*
 * Calls the server's passkey MFA endpoints through Ktor to fetch authentication options, enroll
 * credential IDs and verify a passkey assertion. Each request routine checks network state first,
 * posts its request body with authorization headers from the injected KtorWrapper, decodes the
 * reply inside runCatching and turns every thrown exception into an ApiResult error. The public
 * methods pass errors through unchanged and reshape only successful payloads into their own result
 * types. The class holds no state of its own beyond the KtorWrapper, which supplies the HTTP
 * client, the current network state and the extra headers.
 */
package io.lanvira.auth.mfa.api.passkey

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.passkey.ApiAuthenticationOptionsResponse
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.PasskeyAuthenticationResponse
import io.lanvira.auth.passkey.toApiFormat
import io.lanvira.auth.passkey.toNative
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealPasskeyMfaRepository(private val ktorWrapper: KtorWrapper) : PasskeyMfaRepository {

    /**
     * Converts the wire-format options into native AuthenticationOptions, and treats a null from
     * toNative as a serialization failure.
     */
    override suspend fun initialize(relyingParty: String, authToken: String): ApiResult<AuthenticationOptions> =
        when (val response = requestAuthenticationOptions(relyingParty, authToken)) {
            is ApiResult.Success -> {
                val options = response.value.options.toNative() ?: run {
                    val errorMessage = "Failed to map ${ApiAuthenticationOptionsResponse::class.simpleName} to ${AuthenticationOptions::class.simpleName}"
                    // This return leaves initialize itself, not just the run block, so the Success
                    // on the next lines is never built when mapping fails.
                    return ApiResult.Error.SerializationError(Throwable(errorMessage), errorMessage)
                }

                ApiResult.Success(options)
            }
            is ApiResult.Error -> response
        }

    /**
     * The enrollment reply body is a String that is thrown away here, so callers only learn
     * success or the error.
     */
    override suspend fun enroll(
        credentialIds: List<String>,
        removeForLogin: Boolean,
        authToken: String,
        mfaToken: String?
    ): ApiResult<Unit> = when (val response = requestEnroll(credentialIds, removeForLogin, authToken, mfaToken)) {
        is ApiResult.Success -> ApiResult.Success(Unit)
        is ApiResult.Error -> response
    }

    override suspend fun verify(
        credential: PasskeyAuthenticationResponse,
        relyingParty: String,
        authToken: String
    ): ApiResult<MfaVerifyResponse> {
        // The request is built before the network check, so converting the credential with
        // toApiFormat happens even when the call is skipped as offline.
        val authType = AuthType.Authorization(authToken)
        val request = PasskeyMfaVerifyRequest(credential.toApiFormat(), relyingParty)

        // Only a confirmed disconnect short-circuits; an uncertain network state still lets the
        // request be attempted.
        if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
            return ApiResult.Error.NoNetworkError
        }

        return try {
            val httpResponse = ktorWrapper.ktorProvider.httpClient.post(PasskeyMfaVerifyResource) {
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(request)
            }
            // Body decoding failures are caught here and reported as GenericError, so the
            // SerializationException branch below only sees exceptions thrown by post itself, such
            // as while writing the request body.
            val decodeResult = runCatching {
                httpResponse.body<MfaVerifyResponse>()
            }

            // When exceptionOrNull is null the decode succeeded, so getOrThrow on the right of the
            // elvis returns the value and cannot throw.
            decodeResult.exceptionOrNull()?.let { throwable ->
                ApiResult.Error.GenericError(throwable, "The was an issue decoding the network response.")
            } ?: ApiResult.Success(decodeResult.getOrThrow())
        } catch (throwable: ClientRequestException) {
            // Ktor throws ClientRequestException for 4xx replies when response validation is on;
            // its response is turned into an HttpError carrying the status and any decoded server
            // error body.
            throwable.response.httpError(throwable)
        } catch (throwable: HttpExceptions) {
            // HttpExceptions also exposes the failed response, so it takes the same path to
            // HttpError.
            throwable.response.httpError(throwable)
        } catch (throwable: SerializationException) {
            ApiResult.Error.SerializationError(throwable, "Something went wrong while serializing the response")
        } catch (throwable: Exception) {
            // Anything not matched above, including transport failures, becomes a GenericError
            // rather than propagating to the caller.
            ApiResult.Error.GenericError(throwable, "Something went wrong")
        }
    }

    /**
     * Follows the same check, post, decode and catch sequence as verify, but against the init
     * resource and decoding ApiAuthenticationOptionsResponse.
     */
    private suspend fun requestAuthenticationOptions(relyingParty: String, authToken: String): ApiResult<ApiAuthenticationOptionsResponse> {
        val request = PasskeyMfaInitRequest(relyingParty)
        val authType = AuthType.Authorization(authToken)

        if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
            return ApiResult.Error.NoNetworkError
        }

        return try {
            val httpResponse = ktorWrapper.ktorProvider.httpClient.post(PasskeyMfaInitResource) {
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(request)
            }
            val decodeResult = runCatching {
                httpResponse.body<ApiAuthenticationOptionsResponse>()
            }

            decodeResult.exceptionOrNull()?.let { throwable ->
                ApiResult.Error.GenericError(throwable, "The was an issue decoding the network response.")
            } ?: ApiResult.Success(decodeResult.getOrThrow())
        } catch (throwable: ClientRequestException) {
            throwable.response.httpError(throwable)
        } catch (throwable: HttpExceptions) {
            throwable.response.httpError(throwable)
        } catch (throwable: SerializationException) {
            ApiResult.Error.SerializationError(throwable, "Something went wrong while serializing the response")
        } catch (throwable: Exception) {
            ApiResult.Error.GenericError(throwable, "Something went wrong")
        }
    }

    /**
     * Returns the raw reply text on success; enroll is the only caller and ignores it.
     */
    private suspend fun requestEnroll(credentialIds: List<String>, removeForLogin: Boolean, authToken: String, mfaToken: String?): ApiResult<String> {
        val authType = AuthType.Authorization(authToken)
        val request = PasskeyMfaEnrollmentRequest(credentialIds, removeForLogin)

        if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
            return ApiResult.Error.NoNetworkError
        }

        return try {
            val httpResponse = ktorWrapper.ktorProvider.httpClient.post(PasskeyMfaEnrollmentResource) {
                // The MFA token header is only sent when one is available
                if (mfaToken != null) {
                    // The MFA token goes into its own header rather than the body, so a null token
                    // simply sends the request without that header.
                    headers {
                        append("lanvira-mfa-token", mfaToken)
                    }
                }
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(request)
            }

            val decodedResponse = runCatching {
                // Decoding as String accepts any reply text, so this step rarely fails for a
                // successful response.
                httpResponse.body<String>()
            }

            decodedResponse.exceptionOrNull()?.let { throwable ->
                ApiResult.Error.GenericError(throwable, "The was an issue decoding the network response.")
            } ?: ApiResult.Success(decodedResponse.getOrThrow())
        } catch (throwable: ClientRequestException) {
            throwable.response.httpError(throwable)
        } catch (throwable: HttpExceptions) {
            throwable.response.httpError(throwable)
        } catch (throwable: SerializationException) {
            ApiResult.Error.SerializationError(throwable, "Something went wrong while serializing the response")
        } catch (throwable: Exception) {
            ApiResult.Error.GenericError(throwable, "Something went wrong")
        }
    }

    /**
     * Builds an HttpError from a failed response, for example status 404 becomes a code of 404. If
     * the body doesn't decode as LanviraHttpErrorResponse, errorBody is null and the message falls
     * back to the generic text.
     */
    private suspend fun HttpResponse.httpError(exception: Throwable): ApiResult.Error.HttpError {
        val errorBody = runCatching {
            // The nullable target type plus getOrNull means a missing or malformed error body
            // yields null instead of throwing from inside the catch handlers.
            call.body<LanviraHttpErrorResponse?>()
        }.getOrNull()

        return ApiResult.Error.HttpError(status.value, errorBody, exception, errorBody?.error ?: "Something went wrong")
    }
}
