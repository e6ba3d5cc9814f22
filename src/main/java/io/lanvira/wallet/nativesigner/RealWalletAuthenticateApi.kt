/*
 * Sends the wallet authenticate request as a POST and turns every outcome into an ApiResult
 * instead of throwing. The body carries the auth token, the fixed encryption type and the caller's
 * recipient public key. The same token is also passed to the wrapper as Authorization auth for its
 * extra headers. A network check runs first, so nothing is built when the device is known to be
 * offline.
 */
package io.lanvira.wallet.nativesigner

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.resources.href
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject internal class RealWalletAuthenticateApi(
    private val ktorWrapper: KtorWrapper,
    private val environment: LanviraEnvironment,
) : WalletAuthenticateApi {
    override suspend fun authenticate(
        authToken: String,
        recipientPublicKeyBase64: String,
        mfaToken: String?,
    ): ApiResult<WalletAuthenticateResponse> {
        val body =
            WalletAuthenticateRequest(
                authToken = authToken,
                encryptionType = ENCRYPTION_TYPE,
                recipientPublicKeyBase64 = recipientPublicKeyBase64,
            )
        // The auth token is used twice: once inside the body and once as the auth type given to
        // addAdditionalHeaders.
        val authType = AuthType.Authorization(authToken)

        // Only a confirmed disconnect stops the call early; any other network state still sends
        // the request.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }

        val client = ktorWrapper.ktorProvider.httpClient
        return try {
            val resources = client.plugin(Resources)
            val builder = HttpRequestBuilder()
            // The URL comes from the WalletAuthenticateResource route through the client's
            // Resources plugin; if that plugin is not installed, client.plugin throws and the call
            // ends as a GenericError.
            href(resources.resourcesFormat, WalletAuthenticateResource, builder.url)
            builder.headers {
                append(HEADER_ORIGIN, originUrl(environment))
                // The MFA header is sent only when a token is given; a null token leaves it out
                // entirely.
                if (mfaToken != null) {
                    append(HEADER_MFA_TOKEN, mfaToken)
                }
            }
            ktorWrapper.addAdditionalHeaders(builder, authType)
            builder.setBody(body)
            builder.method = HttpMethod.Post

            val response = HttpStatement(builder, client).execute()
            // Decoding is wrapped, so a bad success body becomes a GenericError here instead of
            // reaching the SerializationException catch below.
            val decoded = runCatching { response.body<WalletAuthenticateResponse>() }
            val decodeError = decoded.exceptionOrNull()
            if (decodeError == null) {
                ApiResult.Success(decoded.getOrThrow())
            } else {
                ApiResult.Error.GenericError(decodeError, "The was an issue decoding the network response.")
            }
        } catch (e: ClientRequestException) {
            // Error bodies are decoded on a best-effort basis
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong",
            )
        } catch (e: HttpExceptions) {
            // If the error body cannot be read, errorResponse is null and the message falls back
            // to the generic text.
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

    private companion object {
        const val ENCRYPTION_TYPE = "HPKE"
        const val HEADER_ORIGIN = "Origin"
        const val HEADER_MFA_TOKEN = "lanvira-mfa-token"
    }
}
