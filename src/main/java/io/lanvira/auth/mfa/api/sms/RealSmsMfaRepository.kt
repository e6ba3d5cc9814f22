/*
 * Sends the four SMS multi-factor calls (initialize, enroll, unenroll, verify) as POST requests
 * through the shared Ktor client. Each request is authenticated with the caller's auth token, and
 * every outcome comes back as an ApiResult instead of a thrown exception. Each method checks the
 * network state first and returns NoNetworkError without any request when disconnected. Otherwise
 * it builds the body, lets KtorWrapper add headers, posts, and decodes the response. Failures are
 * mapped by exception type: ClientRequestException and HttpExceptions become HttpError with the
 * status and any decoded LanviraHttpErrorResponse, SerializationException becomes
 * SerializationError, and anything else becomes GenericError.
 */
package io.lanvira.auth.mfa.api.sms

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

/**
 * The only dependency is KtorWrapper, which supplies the HTTP client, the shared header helper and
 * the network state read before each call; the class keeps no other state.
 */
@Inject
class RealSmsMfaRepository(
    private val ktorWrapper: KtorWrapper
) : SmsMfaRepository {
    
    override suspend fun initialize(
        phoneNumber: String?,
        authToken: String,
        mfaToken: String?
    ): ApiResult<Unit> {
        // Holds the server's error text when an error body decodes; it stays null on success and
        // when no error field is present.
        var error: String? = null
        // A non-null phone number selects enrollment and is sent with it; a null number selects
        // "verify" and the request carries a null phone number.
        val instructions = if (phoneNumber != null) "enroll" else "verify"
        val requestBody = SmsMfaInitRequest(instructions, phoneNumber)
        val authType = AuthType.Authorization(authToken)

        // The check runs before the client is fetched, so an offline call makes no request and
        // never reaches the catch blocks below.
        if (networkIsUnavailable()) return ApiResult.Error.NoNetworkError
        val client = ktorWrapper.ktorProvider.httpClient
        // Typed as String so the success body is still read, and a failed read is reported, before
        // the result is reduced to Unit.
        val result: ApiResult<String> = try {
            val response = client.post(SmsMfaInitResource) {
                // The lanvira-mfa-token header is added only when a token is given. A null token
                // sends the request without the header.
                mfaToken?.let {
                    headers {
                        append("lanvira-mfa-token", it)
                    }
                }
                // This is the only place the auth token reaches the request, through the
                // Authorization auth type.
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(requestBody)
            }
            // Decoding is wrapped in runCatching, so a body that cannot be read becomes
            // GenericError here and never reaches the SerializationException catch below.
            runCatching { response.body<String>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") }
            )
        } catch (clientRequestException: ClientRequestException) {
            // The error body is decoded on a best-effort basis; getOrNull turns an unreadable body
            // into null instead of throwing from inside the catch.
            val errorObject = runCatching {
                clientRequestException.response.body<LanviraHttpErrorResponse?>()
            }.getOrNull()
            // Example: a 400 whose body decodes with error "x" yields HttpError(400, that object,
            // the exception, "x"). If the body does not decode, the result is HttpError(400, null,
            // the exception, "Something went wrong").
            errorObject?.error?.let { errorString -> error = errorString }
            ApiResult.Error.HttpError(clientRequestException.response.status.value, errorObject, clientRequestException, error ?: "Something went wrong")
        } catch (httpException: HttpExceptions) {
            // ClientRequestException is caught first, so it never lands here; this branch builds
            // the same HttpError from the other HTTP exception type.
            val errorObject = runCatching {
                httpException.response.body<LanviraHttpErrorResponse?>()
            }.getOrNull()
            errorObject?.error?.let { errorString -> error = errorString }
            ApiResult.Error.HttpError(httpException.response.status.value, errorObject, httpException, error ?: "Something went wrong")
        } catch (serializationException: SerializationException) {
            // Only serialization failures thrown by the post call itself reach this branch, such
            // as encoding the request body, because response decoding is caught earlier.
            ApiResult.Error.SerializationError(serializationException, "Something went wrong while serializing the response")
        } catch (exception: Exception) {
            // This catch-all keeps the suspend function from throwing for any other Exception.
            ApiResult.Error.GenericError(exception, "Something went wrong")
        }
        // The response body is only read to validate it; callers get Unit.
        return when (result) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> result
        }
    }
    
    /**
     * Unlike initialize, it sends no MFA token header and returns the decoded user instead of
     * Unit.
     */
    override suspend fun enroll(
        phoneNumber: String,
        code: String,
        authToken: String
    ): ApiResult<LanviraUserResponse> {
        var error: String? = null
        // SmsMfaEnrollRequest takes the code first and the phone number second, the reverse of
        // this method's parameter order.
        val requestBody = SmsMfaEnrollRequest(code, phoneNumber)
        val authType = AuthType.Authorization(authToken)

        if (networkIsUnavailable()) return ApiResult.Error.NoNetworkError
        val client = ktorWrapper.ktorProvider.httpClient
        // The try expression is returned directly, because the decoded user is the result and
        // needs no mapping to Unit.
        return try {
            val response = client.post(SmsMfaEnrollResource) {
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(requestBody)
            }
            // A success response must decode as LanviraUserResponse, otherwise the call reports a
            // GenericError.
            runCatching { response.body<LanviraUserResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") }
            )
        } catch (clientRequestException: ClientRequestException) {
            val errorObject = runCatching {
                clientRequestException.response.body<LanviraHttpErrorResponse?>()
            }.getOrNull()
            errorObject?.error?.let { errorString -> error = errorString }
            ApiResult.Error.HttpError(clientRequestException.response.status.value, errorObject, clientRequestException, error ?: "Something went wrong")
        } catch (httpException: HttpExceptions) {
            val errorObject = runCatching {
                httpException.response.body<LanviraHttpErrorResponse?>()
            }.getOrNull()
            errorObject?.error?.let { errorString -> error = errorString }
            ApiResult.Error.HttpError(httpException.response.status.value, errorObject, httpException, error ?: "Something went wrong")
        } catch (serializationException: SerializationException) {
            ApiResult.Error.SerializationError(serializationException, "Something went wrong while serializing the response")
        } catch (exception: Exception) {
            ApiResult.Error.GenericError(exception, "Something went wrong")
        }
    }
    
    /**
     * The MFA token is non-null here, so the header is always sent, unlike in initialize.
     */
    override suspend fun unenroll(
        authToken: String,
        mfaToken: String
    ): ApiResult<Unit> {
        var error: String? = null
        // The request has no fields, so an empty map is posted as its body.
        val request = emptyMap<String, String>()
        val authType = AuthType.Authorization(authToken)

        if (networkIsUnavailable()) return ApiResult.Error.NoNetworkError
        val client = ktorWrapper.ktorProvider.httpClient
        val result: ApiResult<String> = try {
            val response = client.post(SmsMfaUnenrollResource) {
                headers {
                    append("lanvira-mfa-token", mfaToken)
                }
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(request)
            }
            runCatching { response.body<String>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") }
            )
        } catch (clientRequestException: ClientRequestException) {
            val errorObject = runCatching {
                clientRequestException.response.body<LanviraHttpErrorResponse?>()
            }.getOrNull()
            errorObject?.error?.let { errorString -> error = errorString }
            ApiResult.Error.HttpError(clientRequestException.response.status.value, errorObject, clientRequestException, error ?: "Something went wrong")
        } catch (httpException: HttpExceptions) {
            val errorObject = runCatching {
                httpException.response.body<LanviraHttpErrorResponse?>()
            }.getOrNull()
            errorObject?.error?.let { errorString -> error = errorString }
            ApiResult.Error.HttpError(httpException.response.status.value, errorObject, httpException, error ?: "Something went wrong")
        } catch (serializationException: SerializationException) {
            ApiResult.Error.SerializationError(serializationException, "Something went wrong while serializing the response")
        } catch (exception: Exception) {
            ApiResult.Error.GenericError(exception, "Something went wrong")
        }
        // The response body is only read to validate it; callers get Unit.
        return when (result) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> result
        }
    }
    
    /**
     * It sends only the code, with no MFA token header, and returns the decoded MfaVerifyResponse;
     * the error mapping matches the other calls.
     */
    override suspend fun verify(
        code: String,
        authToken: String
    ): ApiResult<MfaVerifyResponse> {
        var error: String? = null
        val requestBody = SmsMfaVerifyRequest(code)
        val authType = AuthType.Authorization(authToken)

        if (networkIsUnavailable()) return ApiResult.Error.NoNetworkError
        val client = ktorWrapper.ktorProvider.httpClient
        return try {
            val response = client.post(SmsMfaVerifyResource) {
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(requestBody)
            }
            runCatching { response.body<MfaVerifyResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") }
            )
        } catch (clientRequestException: ClientRequestException) {
            val errorObject = runCatching {
                clientRequestException.response.body<LanviraHttpErrorResponse?>()
            }.getOrNull()
            errorObject?.error?.let { errorString -> error = errorString }
            ApiResult.Error.HttpError(clientRequestException.response.status.value, errorObject, clientRequestException, error ?: "Something went wrong")
        } catch (httpException: HttpExceptions) {
            val errorObject = runCatching {
                httpException.response.body<LanviraHttpErrorResponse?>()
            }.getOrNull()
            errorObject?.error?.let { errorString -> error = errorString }
            ApiResult.Error.HttpError(httpException.response.status.value, errorObject, httpException, error ?: "Something went wrong")
        } catch (serializationException: SerializationException) {
            ApiResult.Error.SerializationError(serializationException, "Something went wrong while serializing the response")
        } catch (exception: Exception) {
            ApiResult.Error.GenericError(exception, "Something went wrong")
        }
    }
    
    /**
     * Reads the network state at call time and is called before every request in this class. Only
     * a confirmed disconnect blocks a call.
     */
    private fun networkIsUnavailable(): Boolean {
        val isUnavailable = ktorWrapper.networkStateManager.current.isConfirmedDisconnected()
        return isUnavailable
    }
}
