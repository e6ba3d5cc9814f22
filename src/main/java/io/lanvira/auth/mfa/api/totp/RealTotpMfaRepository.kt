/*
 * Wraps four TOTP multi-factor calls (initialize, enroll, unenroll, verify) as POST requests
 * through the client held by the injected wrapper, and turns every outcome into an ApiResult
 * instead of throwing. Each method follows the same sequence: build the body and an Authorization
 * auth type, return NoNetworkError when the network state is confirmed disconnected, post with the
 * wrapper's extra headers, then decode the body into the typed result. Failures are sorted by
 * exception type into HttpError, SerializationError or GenericError. The class keeps no state
 * beyond the wrapper, so calls do not depend on each other's order.
 */
package io.lanvira.auth.mfa.api.totp

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealTotpMfaRepository(
    private val ktorWrapper: KtorWrapper
) : TotpMfaRepository {

    /**
     * The MFA token is optional here and is sent only when non-null; a successful body is decoded
     * as TotpInitResponse.
     */
    override suspend fun initialize(authToken: String, mfaToken: String?): ApiResult<TotpInitResponse> {
        // The request still carries a body, an empty map, rather than none.
        val body = emptyMap<String, String>()
        val authType = AuthType.Authorization(authToken)
        // Only a confirmed disconnection skips the request, and the check runs before the client
        // is fetched; an unknown network state still attempts the call.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorWrapper.ktorProvider.httpClient
        return try {
            val response = client.post(TotpInitResource) {
                // The MFA header is appended before the wrapper adds its own headers.
                if (mfaToken != null) {
                    headers {
                        append("lanvira-mfa-token", mfaToken)
                    }
                }
                // The auth token reaches the request only through this call, which receives the
                // builder and the Authorization auth type.
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(body)
            }
            // A decoding failure here is caught by runCatching and becomes GenericError, not
            // SerializationError, because it never reaches the catch blocks below.
            runCatching { response.body<TotpInitResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") }
            )
        } catch (e: ClientRequestException) {
            // Reading the error body is best effort: if it cannot be parsed, errorResponse is null
            // and the message falls back. For example, a 401 with an unreadable body yields
            // HttpError(401, null, e, "Something went wrong").
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong"
            )
        } catch (e: HttpExceptions) {
            // HttpExceptions also exposes a response, so it is mapped exactly like a client
            // request failure.
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong"
            )
        } catch (e: SerializationException) {
            // Covers serialization errors thrown while the request itself runs, such as encoding
            // the body.
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            // The catch-all must stay last; Kotlin takes the first matching catch, so placing
            // Exception earlier would hide the specific cases above.
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

    /**
     * Sends the code as a TotpCodeRequest with no MFA header; success decodes the updated user as
     * LanviraUserResponse.
     */
    override suspend fun enroll(code: String, authToken: String): ApiResult<LanviraUserResponse> {
        val body = TotpCodeRequest(code = code)
        val authType = AuthType.Authorization(authToken)
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorWrapper.ktorProvider.httpClient
        return try {
            val response = client.post(TotpEnrollResource) {
                // Auth headers are added before the body is set, the same order as in initialize.
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(body)
            }
            // As in initialize, a body that fails to decode becomes GenericError.
            runCatching { response.body<LanviraUserResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") }
            )
        } catch (e: ClientRequestException) {
            // Same best-effort error body parse; a null result leaves the generic message.
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong"
            )
        } catch (e: HttpExceptions) {
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong"
            )
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

    /**
     * Unlike initialize, the MFA token is required here and the header is always sent.
     */
    override suspend fun unenroll(authToken: String, mfaToken: String): ApiResult<Unit> {
        // The shared request flow runs inside run so it yields an ApiResult<String> that is mapped
        // to Unit below.
        val result: ApiResult<String> = run {
            val body = emptyMap<String, String>()
            val authType = AuthType.Authorization(authToken)
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                // return@run leaves only the block, so the NoNetworkError still passes through the
                // mapping at the end.
                return@run ApiResult.Error.NoNetworkError
            }
            val client = ktorWrapper.ktorProvider.httpClient
            try {
                val response = client.post(TotpUnenrollResource) {
                    headers {
                        append("lanvira-mfa-token", mfaToken)
                    }
                    ktorWrapper.addAdditionalHeaders(this, authType)
                    setBody(body)
                }
                // The body is read as a raw String because only its presence is checked, not its
                // content.
                runCatching { response.body<String>() }.fold(
                    onSuccess = { ApiResult.Success(it) },
                    onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") }
                )
            } catch (e: ClientRequestException) {
                val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    errorResponse,
                    e,
                    errorResponse?.error ?: "Something went wrong"
                )
            } catch (e: HttpExceptions) {
                val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    errorResponse,
                    e,
                    errorResponse?.error ?: "Something went wrong"
                )
            } catch (e: SerializationException) {
                ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
            } catch (e: Exception) {
                ApiResult.Error.GenericError(e, "Something went wrong")
            }
        }
        // The response body is ignored; only success or failure matters.
        return when (result) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> result
        }
    }

    /**
     * Posts the code to the verify resource and decodes an MfaVerifyResponse; like enroll, it
     * sends no MFA header.
     */
    override suspend fun verify(code: String, authToken: String): ApiResult<MfaVerifyResponse> {
        val body = TotpCodeRequest(code = code)
        val authType = AuthType.Authorization(authToken)
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorWrapper.ktorProvider.httpClient
        return try {
            val response = client.post(TotpVerifyResource) {
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(body)
            }
            // A decoding failure becomes GenericError here as well, with the same message as the
            // other methods.
            runCatching { response.body<MfaVerifyResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") }
            )
        } catch (e: ClientRequestException) {
            // An HTTP error such as a wrong code is reported with the parsed server error text
            // when available.
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong"
            )
        } catch (e: HttpExceptions) {
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong"
            )
        } catch (e: SerializationException) {
            // Reached only for serialization errors raised outside the decoding step, which
            // runCatching already handles.
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }
}
