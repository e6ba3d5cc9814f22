package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.resources
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.resources.href
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.passkey.ApiRegistrationOptionsResponse
import io.lanvira.auth.passkey.RegistrationOptions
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
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {

    /**
     * Posts the relying party to the passkey link init endpoint and maps the reply to
     * RegistrationOptions. Network, HTTP, decoding and mapping failures all come back as
     * ApiResult.Error values.
     */
    override suspend fun generatePasskeyLinkOptions(
        relyingParty: String,
        authToken: String,
    ): ApiResult<RegistrationOptions> {
        // 1. Call backend to generate passkey link init options
        val ktorWrapper = this.ktorWrapper
        val resource = PasskeyLinkInitResource
        val requestBody = toPasskeyInitRequestBody(relyingParty)
        val authorization = AuthType.Authorization(authToken)
        val networkResult: ApiResult<ApiRegistrationOptionsResponse> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    val builder = HttpRequestBuilder()
                    // Writes the typed resource's path into the builder's URL using the client's
                    // configured resources format.
                    href(client.resources().resourcesFormat, resource, builder.url)
                    ktorWrapper.addAdditionalHeaders(builder, authorization)
                    builder.setBody(requestBody)
                    builder.method = HttpMethod.Post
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
                    // The error body is optional; if it cannot be decoded it becomes null and the
                    // generic message is used.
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
                    // Decoding of a successful body is already handled above, so this only catches
                    // serialization failures raised before that point.
                    ApiResult.Error.SerializationError(
                        e,
                        "Something went wrong while serializing the response",
                    )
                } catch (e: Exception) {
                    // This catch stays last so the more specific handlers above keep the status
                    // code and error body.
                    ApiResult.Error.GenericError(e, "Something went wrong")
                }
            }

        // 2. Convert returned webauthn json from step one to data classes using mapping function
        return when (networkResult) {
            is ApiResult.Success<ApiRegistrationOptionsResponse> -> {
                // A null result means the webauthn options could not be mapped, so a successful
                // call is still reported as a SerializationError.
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
