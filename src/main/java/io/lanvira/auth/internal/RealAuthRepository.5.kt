package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LoginType
import io.lanvira.auth.passkey.PasskeyAuthenticateRequest
import io.lanvira.auth.passkey.toApiFormat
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
    private suspend fun authenticatePasskeyAuthentication(loginType: LoginType.PasskeyAuthentication): ApiResult<String> {
        val tokenPath = apiPath(loginType)
        val authenticateResource = AuthenticateResource(tokenPath)
        val response = loginType.credential.toApiFormat()
        val request =
            PasskeyAuthenticateRequest(
                response = response,
                challenge = loginType.challenge,
                relyingParty = loginType.relyingParty
            )
        val authType: AuthType = AuthType.None

        // Only a confirmed disconnect stops the call early. An unknown network state still
        // attempts the request, which then fails through the catch blocks below.
        if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
            return ApiResult.Error.NoNetworkError
        }

        val client = ktorWrapper.ktorProvider.httpClient
        return try {
            val httpResponse =
                client.post(authenticateResource) {
                    ktorWrapper.addAdditionalHeaders(this, authType)
                    setBody(request)
                }

            // Body decoding is wrapped on its own, so a bad success body becomes a GenericError
            // rather than reaching the SerializationException catch.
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
            // HttpExceptions are mapped the same way as ClientRequestException. Both catches must
            // stay above the Exception catch, or that catch would take them.
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong"
            )
        } catch (e: SerializationException) {
            // Decoding of the success and error bodies is handled above, so this is reached only
            // by exceptions thrown from the post call itself.
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }
}
