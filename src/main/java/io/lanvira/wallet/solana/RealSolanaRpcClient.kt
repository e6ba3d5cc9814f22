/*
 * Sends a signed Solana transaction over JSON-RPC and returns the node's `result` string as a
 * Kotlin Result. sendTransaction builds the positional params and passes them to
 * performJsonRpcRequest, which checks the network state, posts the request through the Ktor client
 * held by KtorWrapper, maps each failure to an ApiResult error, and then unwraps both that outer
 * result and the JSON-RPC `error`/`result` fields. The class holds no mutable state of its own, so
 * calls don't depend on one another.
 */
package io.lanvira.wallet.solana

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.network.toResult
import io.lanvira.wallet.EmbeddedWalletException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.random.Random
import me.tatarka.inject.annotations.Inject

@Inject
class RealSolanaRpcClient(
    private val ktorWrapper: KtorWrapper,
    private val lanviraLogger: LanviraLogger,
) : SolanaRpcClient {

    override suspend fun sendTransaction(
        signedTransaction: String,
        cluster: SolanaCluster,
        rpcUrl: String?,
        sendOptions: SendOptions?
    ): Result<String> {
        return performJsonRpcRequest(
            method = "sendTransaction",
            params = buildJsonArray {
                // The first positional param is the signed transaction itself; the second is the
                // config object built below.
                add(signedTransaction)
                // Optional send options are only included when set.
                add(buildJsonObject {
                    // Encoding is always base64, so signedTransaction is expected in base64 form.
                    put("encoding", "base64")
                    // For example, options with only maxRetries = 3 produce
                    // {"encoding":"base64","maxRetries":3}; a null sendOptions leaves just the
                    // encoding.
                    sendOptions?.skipPreflight?.let { put("skipPreflight", it) }
                    sendOptions?.preflightCommitment?.let { put("preflightCommitment", it) }
                    sendOptions?.maxRetries?.let { put("maxRetries", it) }
                    sendOptions?.minContextSlot?.let { put("minContextSlot", it) }
                })
            },
            cluster = cluster,
            rpcUrl = rpcUrl,
        )
    }

    /**
     * Posts a Solana JSON-RPC request to [rpcUrl], or to the default URL of [cluster]
     * when none is given, maps transport and decoding errors, and unwraps the
     * `result` / `error` fields of the [SolanaRpcResponse].
     */
    private suspend fun performJsonRpcRequest(
        method: String,
        params: JsonElement,
        cluster: SolanaCluster,
        rpcUrl: String?,
    ): Result<String> {
        // This message is used for HTTP errors whose body has no `error` field; the HTTP catch
        // blocks below overwrite it when one is present.
        var responseHandlingException = "Something went wrong"

        lanviraLogger.internal("Handling Solana JSON-RPC request: $method")

        // Each request gets a fresh random id; the response id is not compared with it here.
        val id = Random.nextLong().toString()
        // An explicit rpcUrl takes precedence over the cluster's default URL.
        val urlIfSet = rpcUrl ?: with(SolanaCluster) { cluster.rpcUrl() }

        val request = SolanaRpcRequest(
            jsonrpc = "2.0",
            id = id,
            method = method,
            params = params,
        )

        lanviraLogger.debug("Request body: $request")

        val authType = AuthType.None
        // When the device is known to be offline, no request is sent and NoNetworkError is
        // returned directly.
        val responseResult: ApiResult<SolanaRpcResponse> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                try {
                    val response = ktorWrapper.ktorProvider.httpClient
                        .post {
                            url(urlIfSet)
                            ktorWrapper.addAdditionalHeaders(this, authType)
                            setBody(request)
                        }
                    // A body that fails to decode into SolanaRpcResponse becomes a GenericError
                    // rather than a SerializationError.
                    runCatching { response.body<SolanaRpcResponse>() }
                        .fold(
                            onSuccess = { body -> ApiResult.Success(data = body) },
                            onFailure = { e ->
                                ApiResult.Error.GenericError(
                                    exception = e,
                                    message = "The was an issue decoding the network response."
                                )
                            }
                        )
                } catch (exception: ClientRequestException) {
                    // Reading the error body is best effort: if it can't be decoded, errorResponse
                    // is null and the default message is kept.
                    val errorResponse = runCatching { exception.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                    errorResponse?.error?.let { responseHandlingException = it }
                    ApiResult.Error.HttpError(
                        httpCode = exception.response.status.value,
                        errorCodeBody = errorResponse,
                        exception = exception,
                        message = responseHandlingException
                    )
                } catch (exception: HttpExceptions) {
                    // Handled the same way as ClientRequestException above, using the response
                    // carried by HttpExceptions.
                    val errorResponse = runCatching { exception.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                    errorResponse?.error?.let { responseHandlingException = it }
                    ApiResult.Error.HttpError(
                        httpCode = exception.response.status.value,
                        errorCodeBody = errorResponse,
                        exception = exception,
                        message = responseHandlingException
                    )
                } catch (exception: SerializationException) {
                    // Response decoding is already wrapped in runCatching above, so this catch
                    // covers serialization errors raised by the post call itself.
                    ApiResult.Error.SerializationError(
                        exception = exception,
                        message = "Something went wrong while serializing the response"
                    )
                } catch (e: Exception) {
                    // Any other exception from the request becomes a GenericError with the default
                    // message.
                    ApiResult.Error.GenericError(
                        exception = e,
                        message = "Something went wrong"
                    )
                }
            }

        // Flatten the outer envelope (ApiResult<SolanaRpcResponse>) and the inner
        // JSON-RPC envelope (result / error fields) into a single Result.
        return responseResult.toResult().mapCatching { rpcResponse ->
            rpcResponse.error?.let { rpcError ->
                throw EmbeddedWalletException("RPC error: ${rpcError.message}")
            }
            // The error field is checked first, so a response carrying both error and result fails
            // with the RPC error; a response with neither fails as missing result.
            rpcResponse.result
                ?: throw EmbeddedWalletException("RPC response missing result")
        }
    }
}
