/*
 * Sends authentication calls over the shared Ktor client and returns the outcomes as an ApiResult
 * rather than throwing Exceptions. Each request first checks ktorWrapper's network state and
 * returns NoNetworkError without sending when the state is confirmed disconnected. Otherwise it
 * sends a typed resource with headers from addAdditionalHeaders and a body built by the private
 * extensions at the end. Failures are sorted the same way everywhere: a bad body decode or any
 * other Exception gives GenericError, ClientRequestException and HttpExceptions give HttpError,
 * and SerializationException gives SerializationError. Raw String bodies then pass through one or
 * two mapping steps, where a null becomes a SerializationError and an earlier error passes through
 * unchanged.
 */
package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.get
import io.ktor.client.plugins.resources.post
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.resources.href
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.RefreshUserResult
import io.lanvira.auth.TransferType
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.UpdateAccountType
import io.lanvira.auth.oAuth.OAuthInitRequest
import io.lanvira.auth.oAuth.OAuthInitResponse
import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.auth.passkey.ApiAuthenticationOptionsResponse
import io.lanvira.auth.passkey.ApiRegistrationOptionsResponse
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.PasskeyAuthenticateRequest
import io.lanvira.auth.passkey.PasskeyRegisterRequest
import io.lanvira.auth.passkey.PasskeyUnlinkRequest
import io.lanvira.auth.passkey.RegistrationOptions
import io.lanvira.auth.passkey.toApiFormat
import io.lanvira.auth.passkey.toNative
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.auth.session.RawAuthSessionResponse
import io.lanvira.auth.session.RefreshUserResponse
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.MapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.auth.session.internal.toInternalLanviraUser
import io.lanvira.auth.siwe.GenerateSiweMessageResponse
import io.lanvira.auth.siwe.InternalSiweMessage
import io.lanvira.auth.siwe.SiweLoginParams
import io.lanvira.auth.siwe.toInternalSiweMessage
import io.lanvira.auth.siws.GenerateSiwsMessageResponse
import io.lanvira.auth.siws.InternalSiwsMessage
import io.lanvira.auth.siws.SiwsLoginParams
import io.lanvira.auth.siws.toInternalSiwsMessage
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.wallet.WalletClientType
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

/**
 * Built by kotlin-inject from its constructor. ktorWrapper supplies the HTTP client, the current
 * network state and the extra headers for each request, and lanviraLogger receives internal logs
 * of auth replies. authSessionResponseDeserializer turns raw JSON strings into response types.
 * mapRawAuthSessionResponseToAuthSessionResponse combines a RawAuthSessionResponse with a
 * LoginMethod into the AuthSessionResponse returned by authenticate and refreshSession. Every
 * field is a val, so the class keeps no mutable state between calls.
 */
@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
    private val lanviraLogger: LanviraLogger,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
    private val mapRawAuthSessionResponseToAuthSessionResponse:
        MapRawAuthSessionResponseToAuthSessionResponse,
) : AuthRepository {
    // Passkey logins go through their own flows; every other login is posted to its API path.
    override suspend fun authenticate(loginType: LoginType): ApiResult<AuthSessionResponse> {
        // Every branch ends in convertAuthResponseToInternalSession with the LoginMethod derived
        // from the login type, so passkey registration and passkey authentication both produce a
        // session tagged LoginMethod.Passkey. The passkey variants cannot use the shared branch
        // because LoginType.requestBody returns an empty map for them; their bodies are built from
        // the credential instead.
        return when (loginType) {
            is LoginType.PasskeyRegistration -> {
                // The helper's ApiResult is handed on whether it is an error or a success; the
                // converter forwards errors untouched and only deserializes a Success.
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
                // For example, LoginType.Email yields "passwordless" and LoginType.Siwe yields
                // "siwe"; the passkey variants never reach this branch.
                val apiPath = loginType.apiPath()
                val resource = AuthenticateResource(apiPath)
                // A flat string map: for Sms it is phoneNumber plus code, and for OAuth it is the
                // authorization code, code verifier and state code.
                val body = loginType.requestBody()
                // Login requests go out with AuthType.None, while link, transfer, update and
                // unlink pass AuthType.Authorization with the caller's token.
                val authType = AuthType.None
                // Checked before any request is built; the offline result is still routed through
                // the converter, which returns the NoNetworkError unchanged.
                if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                    return convertAuthResponseToInternalSession(
                        ApiResult.Error.NoNetworkError,
                        loginType.toLoginMethod(),
                    )
                }
                val client = ktorWrapper.ktorProvider.httpClient
                // runCatching catches every Throwable from the post, including ones that are not
                // Exceptions, which the failure branch below throws again. Reading the body is
                // wrapped separately, so a bad body is told apart from a failed request.
                val networkResult: ApiResult<String> = runCatching {
                    client.post(resource) {
                        // this@post names the request builder of the post lambda; headers are
                        // added before the body is set.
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
                                    // Reading the error body is best effort: getOrNull turns a
                                    // failed decode into null, and the message then falls back to
                                    // "Something went wrong". If the decoded body's error is, say,
                                    // "Invalid code", that text becomes the HttpError message.
                                    val errorObject = runCatching { error.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                                    // The HttpError keeps the numeric status, for example 401,
                                    // together with the decoded body (possibly null) and the
                                    // original exception as its cause.
                                    ApiResult.Error.HttpError(
                                        error.response.status.value,
                                        errorObject,
                                        error,
                                        errorObject?.error ?: "Something went wrong"
                                    )
                                }

                                is HttpExceptions -> {
                                    // Handled exactly like ClientRequestException, because both
                                    // carry the HTTP response whose status and body are read.
                                    val errorObject = runCatching { error.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                                    ApiResult.Error.HttpError(
                                        error.response.status.value,
                                        errorObject,
                                        error,
                                        errorObject?.error ?: "Something went wrong"
                                    )
                                }

                                is SerializationException -> {
                                    // Reached only for failures thrown by the post itself, because
                                    // a failure while decoding the success body was already caught
                                    // by the inner runCatching and reported as GenericError.
                                    ApiResult.Error.SerializationError(
                                        error,
                                        "Something went wrong while serializing the response"
                                    )
                                }

                                is Exception -> {
                                    // Any other Exception is wrapped here; a Throwable that is not
                                    // an Exception falls to the else branch and is thrown again.
                                    ApiResult.Error.GenericError(error, "Something went wrong")
                                }

                                else -> throw error
                            }
                        }
                    )
                // The network result, success or error, is deserialized into a session tagged with
                // this login type's method.
                convertAuthResponseToInternalSession(networkResult, loginType.toLoginMethod())
            }
        }
    }

    /**
     * Passkey registration: builds the request, sends it through the Ktor client, and maps
     * any failure to an ApiResult.
     */
    private suspend fun authenticatePasskeyRegistration(
        loginType: LoginType.PasskeyRegistration,
    ): ApiResult<String> {
        // Default message; only the two HTTP catch blocks read it, and it is replaced only when
        // the HTTP error body carries its own error text.
        var message = "Something went wrong"

        // The registration credential is converted to its API shape with toApiFormat. This body
        // goes to PasskeyRegisterResource rather than to the AuthenticateResource used by the
        // other logins.
        val request =
            PasskeyRegisterRequest(
                credential = loginType.credential.toApiFormat(),
                relyingParty = loginType.relyingParty,
            )
        // Sent without an authorization token, like the other login requests.
        val authType: AuthType = AuthType.None
        // Offline returns straight away; authenticate then passes the NoNetworkError through its
        // converter.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        // The client comes from ktorWrapper's provider on each call rather than being stored in
        // this class.
        val client = ktorWrapper.ktorProvider.httpClient

        try {
            // Exceptions thrown by the post are sorted by the catch blocks below, most specific
            // first.
            val response =
                client.post(PasskeyRegisterResource) {
                    ktorWrapper.addAdditionalHeaders(this, authType)
                    setBody(request)
                }
            // A response that cannot be decoded is reported as a generic error.
            val decoded = runCatching { response.body<String>() }
            // exceptionOrNull separates the decode failure from the value without throwing.
            val decodeError = decoded.exceptionOrNull()
            return if (decodeError == null) {
                // getOrThrow cannot throw here, because decodeError was null and the Result
                // therefore holds a value.
                ApiResult.Success(decoded.getOrThrow())
            } else {
                ApiResult.Error.GenericError(
                    decodeError,
                    message = "The was an issue decoding the network response.",
                )
            }
        } catch (error: ClientRequestException) {
            // Catches Throwable, not only Exception, so any failure while reading the error body
            // leaves errorBody null instead of escaping the handler.
            val errorBody =
                try {
                    error.response.body<LanviraHttpErrorResponse?>()
                } catch (e: Throwable) {
                    null
                }
            val statusCode = error.response.status.value
            // Only a non-null error string overwrites the default; a body without one keeps
            // "Something went wrong".
            errorBody?.error?.let { responseError ->
                message = responseError
            }
            // The status is read from the response the exception carries, for example 400, and the
            // exception becomes the cause.
            return ApiResult.Error.HttpError(statusCode, errorBody, cause = error, message = message)
        } catch (e: HttpExceptions) {
            // Same handling as the ClientRequestException branch; the inner catch variable shadows
            // e only inside its own block.
            val errorBody =
                try {
                    e.response.body<LanviraHttpErrorResponse?>()
                } catch (e: Throwable) {
                    null
                }
            val statusCode = e.response.status.value
            errorBody?.error?.let { responseError ->
                message = responseError
            }

            return ApiResult.Error.HttpError(statusCode, errorBody, cause = e, message = message)
        } catch (error: SerializationException) {
            // Only serialization failures thrown by the request itself land here; a bad success
            // body was already returned as GenericError above.
            return ApiResult.Error.SerializationError(
                serializationError = error,
                message = "Something went wrong while serializing the response",
            )
        } catch (e: Exception) {
            // Catches every remaining Exception; Throwables that are not Exceptions are not caught
            // and propagate to the caller.
            return ApiResult.Error.GenericError(e, message = "Something went wrong")
        }
    }

    /**
     * Passkey login posts to AuthenticateResource built from the "passkeys" suffix. The body holds
     * the converted assertion response, the challenge carried by loginType and the relying party.
     */
    private suspend fun authenticatePasskeyAuthentication(loginType: LoginType.PasskeyAuthentication): ApiResult<String> {
        val tokenPath = loginType.apiPath()
        val authenticateResource = AuthenticateResource(tokenPath)
        // toApiFormat turns the credential into the shape placed in the request's response field.
        val response = loginType.credential.toApiFormat()
        val request =
            PasskeyAuthenticateRequest(
                response = response,
                challenge = loginType.challenge,
                relyingParty = loginType.relyingParty
            )
        val authType: AuthType = AuthType.None

        // Offline check before the request is sent; authenticate passes the resulting
        // NoNetworkError through its converter.
        if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
            return ApiResult.Error.NoNetworkError
        }

        val client = ktorWrapper.ktorProvider.httpClient
        return try {
            val httpResponse =
                client.post(authenticateResource) {
                    // Same header step as every other request, with AuthType.None since this is a
                    // login.
                    ktorWrapper.addAdditionalHeaders(this, authType)
                    setBody(request)
                }

            // The success body is kept as a raw String for authenticate to deserialize; a failure
            // to read it becomes GenericError.
            runCatching { httpResponse.body<String>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(it, "The was an issue decoding the network response.")
                }
            )
        } catch (e: ClientRequestException) {
            // Try to read Lanvira's error body; fall back to a generic message if it can't be decoded.
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong"
            )
        } catch (e: HttpExceptions) {
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            // HttpExceptions gets the same HttpError mapping as ClientRequestException, with the
            // same fallback message.
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong"
            )
        } catch (e: SerializationException) {
            // A SerializationException from the post itself, for instance while encoding the
            // request, becomes SerializationError.
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

    /**
     * Starts an OAuth flow by posting the provider, redirect target, code challenge and state code
     * to OauthInitResource. The reply is decoded directly into OAuthInitResponse rather than read
     * as a String.
     */
    override suspend fun generateOAuthUrl(
        oAuthInitRequest: OAuthInitRequest,
        authToken: String?,
    ): ApiResult<OAuthInitResponse> {
        // The provider is sent as a lowercase name, for example OAuthProvider.Discord becomes
        // "discord"; the other three values are passed as given.
        val map =
            mapOf(
                "provider" to oAuthInitRequest.provider.toRequestBody(),
                "redirect_to" to oAuthInitRequest.redirectTo,
                "code_challenge" to oAuthInitRequest.codeChallenge,
                "state_code" to oAuthInitRequest.stateCode,
            )

        // The token is optional here: a non-null authToken is sent as AuthType.Authorization, and
        // null falls back to AuthType.None.
        val authType = authToken?.let { AuthType.Authorization(it) } ?: AuthType.None

        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }

        val client = ktorWrapper.ktorProvider.httpClient
        // Everything from sending to decoding sits inside this try, and each branch evaluates to
        // the ApiResult that is returned.
        return try {
            val response =
                client.post(OauthInitResource) {
                    ktorWrapper.addAdditionalHeaders(this, authType)
                    setBody(map)
                }

            // A body that does not decode into OAuthInitResponse yields GenericError, not
            // SerializationError.
            runCatching { response.body<OAuthInitResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(it, "The was an issue decoding the network response.")
                },
            )
        } catch (e: ClientRequestException) {
            // The error body is optional; a body that can't be decoded is treated as missing.
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong",
            )
        } catch (e: HttpExceptions) {
            // Same status, body and message handling as the ClientRequestException branch.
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
            // Any remaining Exception becomes GenericError with the fixed message.
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

    /**
     * Link calls go through the shared KtorWrapper, so its client, headers and network state apply;
     * failures come back as ApiResult errors instead of being thrown.
     */
    // Sends a link request for the given link type and maps the raw response to an internal user.
    override suspend fun link(
        linkType: LinkType,
        authToken: String,
    ): ApiResult<InternalLanviraUser> {
        // Passkey links go through linkPasskey because LinkType.requestBody returns an empty map
        // for them. Every other link type posts its string map to LinkAccountResource, for example
        // LinkType.Sms to "passwordless_sms".
        val linkResponseApiResponse: ApiResult<String> =
            when (linkType) {
                is LinkType.Passkey -> linkPasskey(linkType, authToken)
                else -> {
                    val resource = LinkAccountResource(linkType.apiPath())
                    val body = linkType.requestBody()
                    // Linking always carries the caller's token, unlike login, which sends
                    // AuthType.None.
                    val authorization = AuthType.Authorization(authToken)
                    // When offline, the when expression yields NoNetworkError directly, and it
                    // then passes through both mapping steps below unchanged.
                    if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
                        ApiResult.Error.NoNetworkError
                    } else {
                        try {
                            val jsonResponse =
                                ktorWrapper.ktorProvider.httpClient.post(resource) {
                                    ktorWrapper.addAdditionalHeaders(this, authorization)
                                    setBody(body)
                                }
                            // The body is read as a raw String so that the deserializer below, not
                            // Ktor, decides how the user JSON is parsed.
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
                            // An error body that cannot be decoded becomes null, and the HttpError
                            // then carries the fallback message.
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
                            // A serialization failure raised by the post becomes
                            // SerializationError before any user mapping is tried.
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

        // First mapping step: the raw String becomes LanviraUserResponse, and an earlier error is
        // carried over with its type intact.
        val userResponse: ApiResult<LanviraUserResponse> =
            when (linkResponseApiResponse) {
                is ApiResult.Success -> {
                    // deserializeRawUser is used for link, transfer, update and unlink replies,
                    // while refreshUser uses deserializeUser for its RefreshUserResponse.
                    val response = authSessionResponseDeserializer.deserializeRawUser(linkResponseApiResponse.value)
                    if (response == null) {
                        // Produces, for example, "Failed to map String to LanviraUserResponse"; a
                        // null from the deserializer is reported as a SerializationError.
                        val message =
                            "Failed to map ${String::class.simpleName} to ${LanviraUserResponse::class.simpleName}"
                        // The Throwable carries the same text as the message, since there is no
                        // underlying exception to attach.
                        ApiResult.Error.SerializationError(Throwable(message), message)
                    } else {
                        ApiResult.Success(response)
                    }
                }
                is ApiResult.Error -> linkResponseApiResponse
            }

        // Second mapping step: LanviraUserResponse becomes InternalLanviraUser, so Success is
        // returned only when both steps produced a value.
        val internalUser: ApiResult<InternalLanviraUser> =
            when (userResponse) {
                is ApiResult.Success -> {
                    val user = userResponse.value.toInternalLanviraUser()
                    if (user == null) {
                        // Reads "Failed to map LanviraUserResponse to InternalLanviraUser",
                        // telling it apart from the first step's failure text.
                        val message =
                            "Failed to map ${LanviraUserResponse::class.simpleName} to ${InternalLanviraUser::class.simpleName}"
                        ApiResult.Error.SerializationError(Throwable(message), message)
                    } else {
                        ApiResult.Success(user)
                    }
                }
                is ApiResult.Error -> userResponse
            }

        // A NoNetworkError, HttpError or GenericError from the request reaches the caller
        // unchanged through both steps.
        return internalUser
    }

    /**
     * Auth repository that sends authenticated calls through the shared KtorWrapper.
     */
    // Sends the passkey registration to the link endpoint and maps every failure to an ApiResult error.
    private suspend fun linkPasskey(
        linkType: LinkType.Passkey,
        authToken: String,
    ): ApiResult<String> {
        // Same PasskeyRegisterRequest shape as the passkey registration at login, but sent to
        // PasskeyLinkResource with the caller's token.
        val requestBody = PasskeyRegisterRequest(
            linkType.credential.toApiFormat(),
            linkType.relyingParty,
        )
        val authType = AuthType.Authorization(authToken)

        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            return ApiResult.Error.NoNetworkError
        }

        // The client is fetched only after the offline check has passed.
        val httpClient = ktorWrapper.ktorProvider.httpClient

        return try {
            val response = httpClient.post(PasskeyLinkResource) {
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(requestBody)
            }
            // The raw String goes back to link, which runs it through the same two mapping steps
            // as the other link types.
            val body = runCatching { response.body<String>() }
            body.fold(
                onSuccess = { createInstanceResponse ->
                    ApiResult.Success(createInstanceResponse)
                },
                onFailure = { decodingError ->
                    ApiResult.Error.GenericError(decodingError, "The was an issue decoding the network response.")
                },
            )
        } catch (clientRequest: ClientRequestException) {
            // The error body is optional; a failure to decode it leaves it null.
            val errorBody = runCatching { clientRequest.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                clientRequest.response.status.value,
                errorBody,
                clientRequest,
                errorBody?.error ?: "Something went wrong",
            )
        } catch (httpException: HttpExceptions) {
            val errorBody = runCatching { httpException.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            // HttpExceptions is mapped the same way as ClientRequestException, keeping the status
            // and any decoded error text.
            ApiResult.Error.HttpError(
                httpException.response.status.value,
                errorBody,
                httpException,
                errorBody?.error ?: "Something went wrong",
            )
        } catch (serializationException: SerializationException) {
            ApiResult.Error.SerializationError(serializationException, "Something went wrong while serializing the response")
        } catch (ex: Exception) {
            // Other Exceptions become GenericError; link then passes this error through its
            // mapping steps.
            ApiResult.Error.GenericError(ex, "Something went wrong")
        }
    }

    /**
     * Every TransferType body includes a nonce alongside the variant's own fields, and the reply
     * goes through the same two mapping steps as link.
     */
    override suspend fun transfer(
        transferType: TransferType,
        authToken: String
    ): ApiResult<InternalLanviraUser> {
        // For example, TransferType.OAuth posts to TransferAccountResource built from "oauth".
        val resource = TransferAccountResource(transferType.apiPath())
        val body = transferType.requestBody()
        // The transfer is sent with the caller's token as AuthType.Authorization.
        val authorization = AuthType.Authorization(authToken)

        // POST the transfer request and read the raw response body as a string.
        val networkResult: ApiResult<String> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                // Offline short-circuits to NoNetworkError, which the mapping steps below pass on.
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    val response = client.post(resource) {
                        ktorWrapper.addAdditionalHeaders(this, authorization)
                        setBody(body)
                    }
                    // The reply is kept as a String; a body that cannot be read becomes
                    // GenericError.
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
                    // Best-effort read of the error body; null leaves the HttpError with
                    // "Something went wrong".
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
                    // A serialization failure raised while sending becomes SerializationError.
                    ApiResult.Error.SerializationError(
                        e,
                        "Something went wrong while serializing the response",
                    )
                } catch (e: Exception) {
                    ApiResult.Error.GenericError(e, "Something went wrong")
                }
            }

        // Raw String to LanviraUserResponse: ?.let and ?: run pick Success or SerializationError
        // depending on whether the deserializer returned null.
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
                        // The message is split over two string parts but reads "Failed to map
                        // LanviraUserResponse to InternalLanviraUser".
                        val message = "Failed to map ${LanviraUserResponse::class.simpleName} to " +
                            "${InternalLanviraUser::class.simpleName}"
                        ApiResult.Error.SerializationError(Throwable(message), message)
                    }
            }
            is ApiResult.Error -> userResponseResult
        }
    }

    /**
     * Sends account updates to the auth API and maps each reply to an InternalLanviraUser result.
     */
    override suspend fun update(
        accountType: UpdateAccountType,
        authToken: String,
    ): ApiResult<InternalLanviraUser> {
        // An update goes to UpdateAccountResource with the suffix from apiPath, for example
        // UpdateAccountType.Sms gives "passwordless_sms". The body carries the old and new value
        // plus the verification code.
        val resource = UpdateAccountResource(
            suffix = accountType.apiPath()
        )
        val body = accountType.requestBody()
        // Updates are sent with the caller's token.
        val authType = AuthType.Authorization(authToken)

        // When offline this is NoNetworkError; otherwise it is the outcome of the hand-built
        // request below.
        val stringResult: ApiResult<String> =
            if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    // POST to the update resource with the auth headers and the account body
                    val builder = HttpRequestBuilder()
                    // Builds the request by hand instead of calling client.post(resource). href
                    // writes the resource's URL into builder.url using the Resources plugin's
                    // format and the explicit UpdateAccountResource serializer. client.plugin
                    // throws when Resources is not installed, and that error lands in the generic
                    // Exception handler.
                    href(
                        client.plugin(Resources).resourcesFormat,
                        UpdateAccountResource.serializer(),
                        resource,
                        builder.url
                    )
                    // Headers and body are set on the builder first; nothing is sent until execute
                    // is called.
                    ktorWrapper.addAdditionalHeaders(builder, authType)
                    builder.setBody(body)
                    // The method has to be set explicitly because a new HttpRequestBuilder
                    // defaults to GET.
                    builder.method = HttpMethod.Post
                    // HttpStatement.execute sends the built request through the same client and
                    // returns the response with its body already received.
                    val response = HttpStatement(builder, client).execute()

                    // response.call.body reads the same body as response.body; a decode failure is
                    // kept as decodeError instead of being thrown.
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
                    // Error bodies are also read through the call; a failed read gives null and
                    // the fallback message.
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
                    // A SerializationException raised while sending becomes SerializationError.
                    ApiResult.Error.SerializationError(
                        e,
                        "Something went wrong while serializing the response"
                    )
                } catch (e: Exception) {
                    ApiResult.Error.GenericError(e, "Something went wrong")
                }
            }

        // The same two-step mapping as link and transfer: raw String, then LanviraUserResponse,
        // then InternalLanviraUser.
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

        // Success only when toInternalLanviraUser also returns a user; a null becomes a
        // SerializationError naming both types.
        return when (userResponseResult) {
            is ApiResult.Success -> {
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

    // Unlinks an account: calls the backend and maps the outcome, including HTTP and decoding
    // failures, to an ApiResult.
    override suspend fun unlink(
        accountType: UnlinkAccountType,
        authToken: String,
        mfaToken: String?,
    ): ApiResult<InternalLanviraUser> {
        // For example, UnlinkAccountType.OAuth posts subject and provider to UnlinkAccountResource
        // built from "oauth".
        val resource = UnlinkAccountResource(accountType.apiPath())
        val requestBody = accountType.requestBody()
        // Unlinking is sent with the caller's token; an MFA token, if given, is added as a
        // separate header.
        val authorization = AuthType.Authorization(authToken)

        val unlinkedUser: ApiResult<String> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    val response = client.post(resource) {
                        // The MFA header is added only when a token is given, and it is appended
                        // before addAdditionalHeaders runs.
                        if (mfaToken != null) {
                            headers {
                                append("lanvira-mfa-token", mfaToken)
                            }
                        }
                        ktorWrapper.addAdditionalHeaders(this, authorization)
                        setBody(requestBody)
                    }
                    // A reply that cannot be read as a String becomes GenericError.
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
                    // Mapped the same way as ClientRequestException, using the decoded error text
                    // when present.
                    val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorResponse,
                        e,
                        errorResponse?.error ?: "Something went wrong",
                    )
                } catch (e: SerializationException) {
                    // SerializationException from the post becomes SerializationError.
                    ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
                } catch (e: Exception) {
                    ApiResult.Error.GenericError(e, "Something went wrong")
                }
            }

        // Chains ?.let and ?:, so a null from deserializeRawUser becomes a SerializationError
        // whose Throwable and message both read "Failed to map String to LanviraUserResponse".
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

    override suspend fun unlinkPasskey(
        credentialId: String,
        removeAsMfa: Boolean,
        authToken: String,
        mfaToken: String?
    ): ApiResult<InternalLanviraUser> {
        // Passkeys are unlinked by credential id rather than through UnlinkAccountType, so the
        // path suffix is fixed to "passkeys" and the body carries the credential id and
        // removeAsMfa.
        val resource = UnlinkAccountResource("passkeys")
        val request = PasskeyUnlinkRequest(credentialId, removeAsMfa)
        // Sent with the caller's token, plus the MFA header when mfaToken is non-null.
        val authorization = AuthType.Authorization(authToken)

        val rawResult: ApiResult<String> = if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            ApiResult.Error.NoNetworkError
        } else {
            val client = ktorWrapper.ktorProvider.httpClient
            try {
                val response = client.post(resource) {
                    // The same optional MFA header as unlink, added through mfaToken?.let.
                    mfaToken?.let {
                        headers {
                            append("lanvira-mfa-token", it)
                        }
                    }
                    ktorWrapper.addAdditionalHeaders(this, authorization)
                    setBody(request)
                }

                // The explicit type argument makes response.body() decode to String.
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
                val errorResponse = runCatching<LanviraHttpErrorResponse?> { e.response.body() }.getOrNull()
                // The HttpError keeps the status and the decoded error text, or the fallback when
                // there is none.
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
                // Any other Exception becomes GenericError.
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

        // Success only when the user also maps to InternalLanviraUser; a null there becomes a
        // SerializationError.
        return when (userResponseResult) {
            is ApiResult.Success -> {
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

    /**
     * Requests a SIWE message for the wallet address. The body has the single key "address", and
     * no authorization is sent.
     */
    override suspend fun generateSiweMessage(walletAddress: String): ApiResult<InternalSiweMessage> {
        val body = mapOf("address" to walletAddress)
        val authType: AuthType = AuthType.None
        // The reply is decoded straight into GenerateSiweMessageResponse rather than read as a
        // String.
        val apiResult: ApiResult<GenerateSiweMessageResponse> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    val response = client.post(SiweInitResource) {
                        ktorWrapper.addAdditionalHeaders(this, authType)
                        setBody(body)
                    }
                    // Decoding failures are reported separately from transport failures
                    runCatching { response.body<GenerateSiweMessageResponse>() }.fold(
                        onSuccess = { ApiResult.Success(it) },
                        onFailure = {
                            ApiResult.Error.GenericError(
                                it,
                                "The was an issue decoding the network response.",
                            )
                        },
                    )
                } catch (e: ClientRequestException) {
                    // Best-effort decode of the error body; failure leaves it null.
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
                    // SerializationException from the post becomes SerializationError.
                    ApiResult.Error.SerializationError(
                        e,
                        "Something went wrong while serializing the response",
                    )
                } catch (e: Exception) {
                    ApiResult.Error.GenericError(e, "Something went wrong")
                }
            }

        // Converts the decoded response with toInternalSiweMessage; the return inside the branch
        // returns the same value the when would produce.
        return when (val result = apiResult) {
            is ApiResult.Success -> {
                val internalSiweMessage = result.value.toInternalSiweMessage()
                return if (internalSiweMessage != null) {
                    ApiResult.Success(internalSiweMessage)
                } else {
                    // For example, "Failed to map GenerateSiweMessageResponse to
                    // InternalSiweMessage".
                    val message =
                        "Failed to map ${GenerateSiweMessageResponse::class.simpleName} to ${InternalSiweMessage::class.simpleName}"

                    ApiResult.Error.SerializationError(
                        throwable = Throwable(message),
                        message = message,
                    )
                }
            }

            is ApiResult.Error -> result
        }
    }

    /**
     * Same shape as generateSiweMessage, but sent through apiRequest with explicit type arguments.
     * The reply decodes to GenerateSiwsMessageResponse, the body is a String map and the route is
     * SiwsInitResource.
     */
    override suspend fun generateSiwsMessage(walletAddress: String): ApiResult<InternalSiwsMessage> {
        val response =
            apiRequest<GenerateSiwsMessageResponse, Map<String, String>, SiwsInitResource>(
                body = mapOf("address" to walletAddress),
                baseUrl = SiwsInitResource,
                method = HttpMethod.Post,
                authType = AuthType.None,
            )

        return when (response) {
            is ApiResult.Success -> {
                val message = response.value.toInternalSiwsMessage()
                // toInternalSiwsMessage returning null becomes a SerializationError naming
                // GenerateSiwsMessageResponse and InternalSiwsMessage.
                if (message == null) {
                    val errorMessage =
                        "Failed to map ${GenerateSiwsMessageResponse::class.simpleName} to ${InternalSiwsMessage::class.simpleName}"
                    ApiResult.Error.SerializationError(Throwable(errorMessage), errorMessage)
                } else {
                    ApiResult.Success(message)
                }
            }

            is ApiResult.Error -> response
        }
    }

    // Sends the request for the given resource and maps the response or any failure to an ApiResult.
    private suspend inline fun <reified SuccessResponse, reified RequestBody, reified Route : Any> apiRequest(
        body: RequestBody,
        baseUrl: Route,
        method: HttpMethod,
        authType: AuthType,
    ): ApiResult<SuccessResponse> {
        // apiRequest is inline with reified types, so the body decoder and href can use
        // SuccessResponse and Route at each call site.
        val wrapper = ktorWrapper
        // The offline check happens before the builder is created, so no request work is done
        // offline.
        if (wrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        val client = wrapper.ktorProvider.httpClient
        // nullableError and errorText are written only in the HTTP catch blocks; errorText keeps
        // its default unless the error body supplies a message.
        var nullableError: LanviraHttpErrorResponse? = null
        var errorText = "Something went wrong"

        return try {
            // plugin(Resources) fails when the client has no Resources plugin; that failure is
            // caught below as GenericError.
            val resources = client.plugin(Resources)
            val builder = HttpRequestBuilder()
            // href serializes baseUrl with the reified Route's serializer and writes its path into
            // builder.url.
            href(resources.resourcesFormat, baseUrl, builder.url)
            wrapper.addAdditionalHeaders(builder, authType)
            builder.setBody(body)
            // The method comes from the caller; without it the builder would send GET.
            builder.method = method
            // Sends the request through the same client that owns the Resources plugin.
            val response = HttpStatement(builder, client).execute()
            runCatching {
                // Decodes to the reified SuccessResponse; a failure becomes GenericError.
                response.body<SuccessResponse>()
            }.fold(
                onSuccess = {
                    ApiResult.Success(it)
                },
                onFailure = {
                    ApiResult.Error.GenericError(it, "The was an issue decoding the network response.")
                },
            )
        } catch (e: ClientRequestException) {
            nullableError = runCatching {
                e.response.body<LanviraHttpErrorResponse?>()
            }.getOrNull()
            // If the error body's error is, say, "Rate limited", it replaces "Something went
            // wrong" in the HttpError.
            nullableError?.error?.let { errorText = it }
            ApiResult.Error.HttpError(e.response.status.value, nullableError, e, errorText)
        } catch (e: HttpExceptions) {
            nullableError = runCatching {
                e.response.body<LanviraHttpErrorResponse?>()
            }.getOrNull()
            nullableError?.error?.let { errorText = it }
            ApiResult.Error.HttpError(e.response.status.value, nullableError, e, errorText)
        } catch (e: SerializationException) {
            // A SerializationException from the request becomes SerializationError.
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

    /**
     * Requests a new session: the refresh token goes in the body, the current access token in the
     * authorization, and the reply is mapped like a login reply.
     */
    override suspend fun refreshSession(
        authToken: String,
        refreshToken: String,
        currentLoginMethod: LoginMethod,
    ): ApiResult<AuthSessionResponse> {
        val body =
            mapOf(
                "refresh_token" to refreshToken,
            )
        // The access token passed in is sent as AuthType.Authorization.
        val authorization = AuthType.Authorization(authToken)

        val response: ApiResult<String> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val httpClient = ktorWrapper.ktorProvider.httpClient
                try {
                    val httpResponse =
                        httpClient.post(RefreshSessionResource) {
                            // Headers are added before the body, as in every other request here.
                            ktorWrapper.addAdditionalHeaders(this, authorization)
                            setBody(body)
                        }
                    // The reply is kept as a raw String for convertAuthResponseToInternalSession.
                    runCatching { httpResponse.body<String>() }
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
                    // The error body is optional; a body that fails to decode is treated as absent.
                    val errorResponse =
                        runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorResponse,
                        e,
                        errorResponse?.error ?: "Something went wrong",
                    )
                } catch (e: HttpExceptions) {
                    val errorResponse =
                        runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                    // Same mapping as ClientRequestException.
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

        // currentLoginMethod is passed through so the refreshed session keeps the caller's login
        // method, since there is no LoginType here to derive it from.
        return convertAuthResponseToInternalSession(response, currentLoginMethod)
    }

    // Sends the logout request and turns its outcome, or any failure, into an ApiResult.
    override suspend fun logoutSession(accessToken: String): ApiResult<Unit> {
        // LogoutSessionResource is a data object, so every logout posts to the same
        // sessions/logout path; the body is an empty map and the access token goes in the
        // authorization.
        val resource = LogoutSessionResource
        val body: Map<String, String> = emptyMap()
        val authType = AuthType.Authorization(accessToken)
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorWrapper.ktorProvider.httpClient
        return try {
            val response = client.post(resource) {
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(body)
            }
            // The body is decoded as Unit, so success carries no data; a decode failure still
            // becomes GenericError.
            runCatching { response.body<Unit>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(it, "The was an issue decoding the network response.")
                },
            )
        } catch (e: ClientRequestException) {
            // Try to read the server's error body; a failure to decode it leaves it null.
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong",
            )
        } catch (e: HttpExceptions) {
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            // Same mapping as ClientRequestException.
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

    /**
     * The only GET in this class. It sends no body, only the authorization, and returns the
     * refreshed user together with an identity token.
     */
    override suspend fun refreshUser(authToken: String): ApiResult<RefreshUserResult> {
        val authorization = AuthType.Authorization(authToken)
        val fetchResult: ApiResult<String> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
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
                    val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                    // A failed read of the error body gives null and the fallback message.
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
                    // Logs only that a reply arrived, not its content.
                    lanviraLogger.internal("users/me response received")
                    // deserializeUser yields RefreshUserResponse, which wraps the user and an
                    // identity token, unlike the bare user read by deserializeRawUser.
                    val response = authSessionResponseDeserializer.deserializeUser(fetchResult.value)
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
                // Unlike link, transfer, update and unlink, the result of toInternalLanviraUser is
                // not checked for null here; whatever it returns goes into RefreshUserResult with
                // the identity token.
                val lanviraUser = response.user.toInternalLanviraUser()
                val identityToken = response.identityToken
                ApiResult.Success(RefreshUserResult(lanviraUser, identityToken))
            }
            is ApiResult.Error -> userResult
        }
    }

    /**
     * Requests a one-time code by email or phone. The reply must both decode into OtpInitResponse
     * and report success for the call to return Success(Unit).
     */
    override suspend fun sendOtp(otpRequestType: OtpRequestType): ApiResult<Unit> {
        val unknownErrorMessage = "Something went wrong"
        // For example, OtpRequestType.Phone posts {"phoneNumber": value} to SendOtpResource built
        // from "passwordless_sms".
        val resource = SendOtpResource(apiPath = otpRequestType.apiPath())
        val requestBody = otpRequestType.requestBody()
        // OTP requests are sent without a token.
        val authType: AuthType = AuthType.None
        val result: ApiResult<OtpInitResponse> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    val response = client.post(resource) {
                        ktorWrapper.addAdditionalHeaders(this, authType)
                        setBody(requestBody)
                    }
                    val decoded = runCatching { response.body<OtpInitResponse>() }
                    val decodeError = decoded.exceptionOrNull()
                    // A null decode error means the Result holds an OtpInitResponse, so getOrThrow
                    // below returns it.
                    if (decodeError == null) {
                        ApiResult.Success(decoded.getOrThrow())
                    } else {
                        ApiResult.Error.GenericError(
                            error = decodeError,
                            message = "The was an issue decoding the network response.",
                        )
                    }
                } catch (e: ClientRequestException) {
                    val errorResponse = runCatching {
                        e.response.body<LanviraHttpErrorResponse?>()
                    }.getOrNull()
                    // Named arguments make the HttpError fields explicit; the message falls back
                    // to unknownErrorMessage.
                    ApiResult.Error.HttpError(
                        statusCode = e.response.status.value,
                        errorResponse = errorResponse,
                        error = e,
                        message = errorResponse?.error ?: unknownErrorMessage,
                    )
                } catch (e: HttpExceptions) {
                    val errorResponse = runCatching {
                        e.response.body<LanviraHttpErrorResponse?>()
                    }.getOrNull()
                    ApiResult.Error.HttpError(
                        statusCode = e.response.status.value,
                        errorResponse = errorResponse,
                        error = e,
                        message = errorResponse?.error ?: unknownErrorMessage,
                    )
                } catch (e: SerializationException) {
                    ApiResult.Error.SerializationError(
                        error = e,
                        message = "Something went wrong while serializing the response",
                    )
                } catch (e: Exception) {
                    // Other Exceptions reuse the same unknownErrorMessage as the HTTP fallback.
                    ApiResult.Error.GenericError(
                        error = e,
                        message = unknownErrorMessage,
                    )
                }
            }

        return when (result) {
            is ApiResult.Error -> result
            is ApiResult.Success -> {
                // A reply that decodes but has success false becomes GenericError wrapping an
                // AuthenticationException, so callers see it as a failure.
                if (result.value.success) {
                    ApiResult.Success(Unit)
                } else {
                    ApiResult.Error.GenericError(
                        error = AuthenticationException("Error sending OTP."),
                        message = "Error sending OTP.",
                    )
                }
            }
        }
    }

    /**
     * Shared by authenticate and refreshSession. The raw JSON is deserialized into
     * RawAuthSessionResponse and then mapped with loginMethod into AuthSessionResponse; each null
     * along the way becomes a SerializationError naming both types.
     */
    private fun convertAuthResponseToInternalSession(
        authResponse: ApiResult<String>,
        loginMethod: LoginMethod,
    ): ApiResult<AuthSessionResponse> {
        val rawResult: ApiResult<RawAuthSessionResponse> = when (authResponse) {
            is ApiResult.Success -> {
                val jsonResponse = authResponse.value
                // The full raw response body is written to the internal log before it is
                // deserialized.
                lanviraLogger.internal("Authenticate API raw JSON response:\n$jsonResponse")
                // let keeps the null check inside one expression; a null from deserialize means
                // the string did not parse into a RawAuthSessionResponse.
                authSessionResponseDeserializer.deserialize(jsonResponse).let { response ->
                    if (response == null) {
                        val errorMessage = "Failed to map ${String::class.simpleName} to ${RawAuthSessionResponse::class.simpleName}"
                        ApiResult.Error.SerializationError(error = Throwable(errorMessage), message = errorMessage)
                    } else {
                        ApiResult.Success(response)
                    }
                }
            }
            is ApiResult.Error -> authResponse
        }
        // An error from either the request or the first step is returned unchanged.
        return when (rawResult) {
            is ApiResult.Success -> {
                val response = rawResult.value
                // Logs the deserialized response before it is mapped.
                lanviraLogger.internal("Authenticate API response: $response")
                // The mapper receives the login method, so the same raw reply is tagged with
                // whichever method the caller supplied.
                mapRawAuthSessionResponseToAuthSessionResponse(response, loginMethod).let {
                    if (it == null) {
                        val errorMessage = "Failed to map ${RawAuthSessionResponse::class.simpleName} to ${AuthSessionResponse::class.simpleName}"
                        ApiResult.Error.SerializationError(error = Throwable(errorMessage), message = errorMessage)
                    } else {
                        ApiResult.Success(it)
                    }
                }
            }
            is ApiResult.Error -> rawResult
        }
    }

    // Requests passkey registration options and maps the API response (or any failure) to an ApiResult.
    override suspend fun generatePasskeySignupOptions(
        relyingParty: String,
    ): ApiResult<RegistrationOptions> {
        // toPasskeyInitRequestBody gives {"relying_party": relyingParty}, the same body used for
        // the authentication and link options.
        val body = relyingParty.toPasskeyInitRequestBody()
        val authType = AuthType.None

        // Decoded straight into ApiRegistrationOptionsResponse; offline gives NoNetworkError.
        val result: ApiResult<ApiRegistrationOptionsResponse> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val lanviraHttpClient = ktorWrapper.ktorProvider.httpClient
                try {
                    val resource = PasskeyRegisterInitResource
                    val httpResponse = lanviraHttpClient.post(resource) {
                        ktorWrapper.addAdditionalHeaders(this, authType)
                        setBody(body)
                    }
                    // A response that cannot be decoded is reported as a generic error.
                    val decoded = runCatching { httpResponse.body<ApiRegistrationOptionsResponse>() }
                    // exceptionOrNull lets the decode failure be checked without throwing.
                    val decodeError = decoded.exceptionOrNull()
                    if (decodeError == null) {
                        ApiResult.Success(decoded.getOrThrow())
                    } else {
                        ApiResult.Error.GenericError(
                            throwable = decodeError,
                            message = "The was an issue decoding the network response.",
                        )
                    }
                } catch (ex: ClientRequestException) {
                    val errorResponse = runCatching {
                        ex.response.body<LanviraHttpErrorResponse?>()
                    }.getOrNull()
                    // The message is computed once and reused in the HttpError built with named
                    // arguments.
                    val errorMessage = errorResponse?.error ?: "Something went wrong"
                    ApiResult.Error.HttpError(
                        httpStatusCode = ex.response.status.value,
                        apiResponse = errorResponse,
                        throwable = ex,
                        message = errorMessage,
                    )
                } catch (ex: HttpExceptions) {
                    val errorResponse = runCatching {
                        ex.response.body<LanviraHttpErrorResponse?>()
                    }.getOrNull()
                    val errorMessage = errorResponse?.error ?: "Something went wrong"
                    ApiResult.Error.HttpError(
                        httpStatusCode = ex.response.status.value,
                        apiResponse = errorResponse,
                        throwable = ex,
                        message = errorMessage,
                    )
                } catch (ex: SerializationException) {
                    // A SerializationException from the post becomes SerializationError.
                    ApiResult.Error.SerializationError(
                        ex,
                        "Something went wrong while serializing the response",
                    )
                } catch (ex: Exception) {
                    ApiResult.Error.GenericError(
                        throwable = ex,
                        message = "Something went wrong",
                    )
                }
            }

        return when (result) {
            is ApiResult.Success -> {
                // Only the options field of the reply is converted, and toNative returning null
                // becomes a SerializationError naming ApiRegistrationOptionsResponse and
                // RegistrationOptions.
                val options = result.value.options.toNative()
                if (options == null) {
                    val message = "Failed to map ${ApiRegistrationOptionsResponse::class.simpleName} to ${RegistrationOptions::class.simpleName}"
                    ApiResult.Error.SerializationError(Throwable(message), message)
                } else {
                    ApiResult.Success(options)
                }
            }
            is ApiResult.Error -> result
        }
    }

    /**
     * Same flow as generatePasskeySignupOptions, but posts to PasskeyAuthenticateInitResource and
     * converts the reply into AuthenticationOptions.
     */
    override suspend fun generatePasskeyAuthenticationOptions(relyingParty: String): ApiResult<AuthenticationOptions> {
        val body = relyingParty.toPasskeyInitRequestBody()
        val authType: AuthType = AuthType.None

        // Performs the request and maps every failure kind to its ApiResult error
        val apiResult: ApiResult<ApiAuthenticationOptionsResponse> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    val response =
                        client.post(PasskeyAuthenticateInitResource) {
                            ktorWrapper.addAdditionalHeaders(this, authType)
                            setBody(body)
                        }

                    // A body that does not decode into ApiAuthenticationOptionsResponse gives
                    // GenericError.
                    runCatching { response.body<ApiAuthenticationOptionsResponse>() }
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
                    val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorResponse,
                        e,
                        errorResponse?.error ?: "Something went wrong",
                    )
                } catch (e: HttpExceptions) {
                    // Same mapping as ClientRequestException.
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

        return when (apiResult) {
            is ApiResult.Success -> {
                // toNative may return null; that case is turned into a SerializationError below.
                val mappedOptions = apiResult.value.options.toNative()

                if (mappedOptions == null) {
                    val expectedError =
                        "Failed to map " +
                            "${ApiAuthenticationOptionsResponse::class.simpleName} to " +
                            "${AuthenticationOptions::class.simpleName}"

                    ApiResult.Error.SerializationError(
                        throwable = Throwable(expectedError),
                        message = expectedError,
                    )
                } else {
                    ApiResult.Success(value = mappedOptions)
                }
            }
            is ApiResult.Error -> apiResult
        }
    }

    /**
     * Like generatePasskeySignupOptions, but posts to PasskeyLinkInitResource with the caller's
     * token. The request is built by hand with href and HttpStatement, as in update.
     */
    override suspend fun generatePasskeyLinkOptions(
        relyingParty: String,
        authToken: String,
    ): ApiResult<RegistrationOptions> {
        // 1. Call backend to generate passkey link init options
        val ktorWrapper = this.ktorWrapper
        val resource = PasskeyLinkInitResource
        val requestBody = relyingParty.toPasskeyInitRequestBody()
        // Unlike the signup and authentication options, this request carries the caller's token.
        val authorization = AuthType.Authorization(authToken)
        val networkResult: ApiResult<ApiRegistrationOptionsResponse> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    val builder = HttpRequestBuilder()
                    // This href overload infers the resource serializer from the type of resource,
                    // whereas update passes its serializer explicitly.
                    href(client.plugin(Resources).resourcesFormat, resource, builder.url)
                    ktorWrapper.addAdditionalHeaders(builder, authorization)
                    builder.setBody(requestBody)
                    // Set explicitly because a new builder defaults to GET.
                    builder.method = HttpMethod.Post
                    // Executes the request and returns the response with its body received.
                    val response: HttpResponse = HttpStatement(builder, client).execute()

                    // Decoding failures are reported separately from request failures
                    runCatching { response.body<ApiRegistrationOptionsResponse>() }.fold(
                        onSuccess = { ApiResult.Success(it) },
                        onFailure = {
                            ApiResult.Error.GenericError(
                                it,
                                "The was an issue decoding the network response.",
                            )
                        },
                    )
                } catch (e: ClientRequestException) {
                    // A failed read of the error body gives null and the fallback message.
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
                    // Other Exceptions become GenericError before the mapping step is reached.
                    ApiResult.Error.GenericError(e, "Something went wrong")
                }
            }

        // 2. Convert returned webauthn json from step one to data classes using mapping function
        return when (networkResult) {
            is ApiResult.Success<ApiRegistrationOptionsResponse> -> {
                val nativeResponse: RegistrationOptions? = networkResult.value.options.toNative()
                // Map API to external types
                if (nativeResponse == null) {
                    // Map the exception to an ApiResult.Error
                    val msg =
                        "Failed to map ${ApiRegistrationOptionsResponse::class.simpleName} to ${RegistrationOptions::class.simpleName}"
                    ApiResult.Error.SerializationError(
                        throwable = Throwable(msg),
                        message = msg,
                    )
                } else {
                    ApiResult.Success(nativeResponse)
                }
            }
            is ApiResult.Error -> networkResult
        }
    }
}

/**
 * Path suffixes for each login type; because the when is exhaustive, a new LoginType variant fails
 * to compile until it gets a suffix. The suffixes are shared across types, for example Email is
 * "passwordless" in every family in this file.
 */
private fun LoginType.apiPath(): String =
    when (this) {
        is LoginType.CustomAccessToken -> "custom_jwt_account"
        is LoginType.Sms -> "passwordless_sms"
        is LoginType.Email -> "passwordless"
        is LoginType.Siwe -> "siwe"
        is LoginType.Siws -> "siws"
        is LoginType.OAuth -> "oauth"
        is LoginType.PasskeyRegistration,
        is LoginType.PasskeyAuthentication,
        -> "passkeys"
    }

/**
 * Only email and SMS values can be updated, using the same suffixes as login.
 */
private fun UpdateAccountType.apiPath(): String =
    when (this) {
        is UpdateAccountType.Email -> "passwordless"
        is UpdateAccountType.Sms -> "passwordless_sms"
    }

/**
 * Unlink suffixes follow the login ones; passkeys are unlinked through unlinkPasskey instead.
 */
private fun UnlinkAccountType.apiPath(): String =
    when (this) {
        is UnlinkAccountType.Email -> "passwordless"
        is UnlinkAccountType.Sms -> "passwordless_sms"
        is UnlinkAccountType.Siwe -> "siwe"
        is UnlinkAccountType.Siws -> "siws"
        is UnlinkAccountType.OAuth -> "oauth"
    }

/**
 * Phone OTP uses "passwordless_sms", matching the Sms login suffix.
 */
private fun OtpRequestType.apiPath(): String =
    when (this) {
        is OtpRequestType.Email -> "passwordless"
        is OtpRequestType.Phone -> "passwordless_sms"
    }

/**
 * Internal rather than private, so it can be used outside this file. Both passkey variants
 * collapse to LoginMethod.Passkey, and OAuth maps to LoginMethod.Oauth.
 */
internal fun LoginType.toLoginMethod(): LoginMethod =
    when (this) {
        is LoginType.CustomAccessToken -> LoginMethod.CustomAccessToken
        is LoginType.Sms -> LoginMethod.Sms
        is LoginType.Email -> LoginMethod.Email
        is LoginType.Siwe -> LoginMethod.Siwe
        is LoginType.Siws -> LoginMethod.Siws
        is LoginType.OAuth -> LoginMethod.Oauth
        is LoginType.PasskeyRegistration -> LoginMethod.Passkey
        is LoginType.PasskeyAuthentication -> LoginMethod.Passkey
    }

/**
 * Keys differ by variant and must stay as written, for example Sms uses camelCase phoneNumber
 * while OAuth uses snake_case authorization_code. The passkey variants return empty maps because
 * their bodies are built in the passkey helpers.
 */
private fun LoginType.requestBody(): Map<String, String> =
    when (this) {
        is LoginType.CustomAccessToken -> mapOf("token" to token)
        is LoginType.Sms -> mapOf("phoneNumber" to phoneNumber, "code" to code)
        is LoginType.Email -> mapOf("email" to emailAddress, "code" to code)
        is LoginType.Siwe -> params.toRequestBody()
        is LoginType.Siws -> params.toSiwsRequestBody()
        is LoginType.OAuth -> mapOf(
            "authorization_code" to authorizationCode,
            "code_verifier" to codeVerifier,
            "state_code" to stateCode,
        )
        is LoginType.PasskeyAuthentication -> emptyMap()
        is LoginType.PasskeyRegistration -> emptyMap()
    }

/**
 * Email keys are camelCase (oldAddress, newAddress), while SMS keys are snake_case
 * (old_phone_number, new_phone_number); both include the verification code.
 */
private fun UpdateAccountType.requestBody(): Map<String, String> =
    when (this) {
        is UpdateAccountType.Email -> mapOf(
            "oldAddress" to oldEmail,
            "newAddress" to newEmail,
            "code" to code,
        )

        is UpdateAccountType.Sms -> mapOf(
            "old_phone_number" to oldPhoneNumber,
            "new_phone_number" to newPhoneNumber,
            "code" to code,
        )
    }

/**
 * Each variant sends the identifier being removed. Siwe and Siws both use "address", and OAuth
 * sends the subject plus the lowercase provider name.
 */
private fun UnlinkAccountType.requestBody(): Map<String, String> =
    when (this) {
        is UnlinkAccountType.Email -> mapOf("address" to email)
        is UnlinkAccountType.Sms -> mapOf("phoneNumber" to phoneNumber)
        is UnlinkAccountType.Siwe -> mapOf("address" to address)
        is UnlinkAccountType.Siws -> mapOf("address" to address)
        is UnlinkAccountType.OAuth -> mapOf(
            "subject" to subject, "provider" to provider.toRequestBody()
        )
    }

/**
 * Email and phone both read value, under different keys.
 */
private fun OtpRequestType.requestBody(): Map<String, String> =
    when (this) {
        is OtpRequestType.Email -> mapOf("email" to value)
        is OtpRequestType.Phone -> mapOf("phoneNumber" to value)
    }

/**
 * Builds a mutable map so optional keys can be added. walletClientType and connectorType appear
 * only when non-null, so with both null the body has exactly message, signature and chainId.
 */
private fun SiweLoginParams.toRequestBody(): Map<String, String> {
    val mapOfRequests = mutableMapOf(
        "message" to message,
        "signature" to signature,
        "chainId" to chainId
    )

    // walletClientType is sent in its toString form.
    walletClientType?.let { walletClientType ->
        mapOfRequests["walletClientType"] = walletClientType.toString()
    }

    connectorType?.let { connectorType ->
        mapOfRequests["connectorType"] = connectorType
    }

    return mapOfRequests
}

/**
 * Same as the SIWE body but without chainId.
 */
private fun SiwsLoginParams.toSiwsRequestBody(): Map<String, String> {
    val mapOfRequests = mutableMapOf(
        "message" to message,
        "signature" to signature,
    )

    walletClientType?.let { walletClientType ->
        mapOfRequests["walletClientType"] = walletClientType.toString()
    }

    connectorType?.let { connectorType ->
        mapOfRequests["connectorType"] = connectorType
    }

    return mapOfRequests
}

/**
 * Exhaustive over the four providers; for example, Telegram becomes "telegram".
 */
private fun OAuthProvider.toRequestBody(): String =
    when (this) {
        OAuthProvider.Google -> "google"
        OAuthProvider.Twitter -> "twitter"
        OAuthProvider.Discord -> "discord"
        OAuthProvider.Telegram -> "telegram"
    }

/**
 * Transfer suffixes match the login ones for the same methods.
 */
private fun TransferType.apiPath(): String =
    when (this) {
        is TransferType.Email -> "passwordless"
        is TransferType.Sms -> "passwordless_sms"
        is TransferType.OAuth -> "oauth"
        is TransferType.Siwe -> "siwe"
        is TransferType.Siws -> "siws"
    }

/**
 * Every variant adds the nonce; SIWE and SIWS use transfer-specific builders that also include the
 * wallet address.
 */
private fun TransferType.requestBody(): Map<String, String> =
    when (this) {
        is TransferType.Email -> mapOf(
            "email" to emailAddress, "code" to code, "nonce" to nonce
        )
        is TransferType.Sms -> mapOf(
            "phoneNumber" to phoneNumber, "code" to code, "nonce" to nonce
        )
        is TransferType.OAuth -> mapOf(
            "authorization_code" to authorizationCode,
            "code_verifier" to codeVerifier,
            "state_code" to stateCode,
            "nonce" to nonce
        )
        is TransferType.Siwe -> params.toSiweTransferRequestBody(nonce)
        is TransferType.Siws -> params.toSiwsTransferRequestBody(nonce)
    }

/**
 * Same suffix scheme as login, for example LinkType.OAuth is "oauth".
 */
private fun LinkType.apiPath(): String =
    when (this) {
        is LinkType.Sms -> "passwordless_sms"
        is LinkType.Email -> "passwordless"
        is LinkType.Siwe -> "siwe"
        is LinkType.Siws -> "siws"
        is LinkType.Passkey -> "passkeys"
        is LinkType.OAuth -> "oauth"
    }

/**
 * LinkType.OAuth omits the nonce that TransferType.OAuth adds, and Passkey returns an empty map
 * since its body is built by linkPasskey.
 */
private fun LinkType.requestBody(): Map<String, String> =
    when (this) {
        is LinkType.Sms -> mapOf("phoneNumber" to phoneNumber, "code" to code)
        is LinkType.Email -> mapOf("email" to emailAddress, "code" to code)
        is LinkType.Siwe -> params.toRequestBody()
        is LinkType.Siws -> params.toSiwsRequestBody()
        is LinkType.Passkey -> emptyMap()
        is LinkType.OAuth -> mapOf(
            "authorization_code" to authorizationCode,
            "code_verifier" to codeVerifier,
            "state_code" to stateCode
        )
    }

/**
 * A single-key body used by all three passkey option requests; "example.com" becomes
 * {"relying_party": "example.com"}.
 */
internal fun String.toPasskeyInitRequestBody() = mapOf("relying_party" to this)

/**
 * Transfer variant of the SIWE body: it adds the wallet address under "address" and the nonce to
 * the fields of toRequestBody, with the same optional keys.
 */
private fun SiweLoginParams.toSiweTransferRequestBody(
    nonce: String,
): Map<String, String> {
    val mapOfRequests = mutableMapOf(
        "address" to walletAddress,
        "message" to message,
        "signature" to signature,
        "chainId" to chainId,
        "nonce" to nonce
    )

    walletClientType?.let { walletClientType ->
        mapOfRequests["walletClientType"] = walletClientType.toString()
    }

    connectorType?.let { connectorType ->
        mapOfRequests["connectorType"] = connectorType
    }

    return mapOfRequests
}

/**
 * SIWS transfer body, like the SIWE one but without chainId.
 */
private fun SiwsLoginParams.toSiwsTransferRequestBody(
    nonce: String,
): Map<String, String> {
    val mapOfRequests = mutableMapOf(
        "address" to walletAddress,
        "message" to message,
        "signature" to signature,
        "nonce" to nonce
    )

    walletClientType?.let { walletClientType ->
        mapOfRequests["walletClientType"] = walletClientType.toString()
    }

    connectorType?.let { connectorType ->
        mapOfRequests["connectorType"] = connectorType
    }

    return mapOfRequests
}
