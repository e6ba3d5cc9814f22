/*
 * Sends an embedded wallet's Ethereum JSON-RPC call over HTTP and turns the reply into a Result.
 * handleJsonRpc first resolves an endpoint through getJsonRpcEndpoint, then builds the request
 * body, checks network state and posts through the KtorWrapper's client. It maps each kind of
 * thrown exception to an ApiResult error, converts that to a Result, and finally inspects the RPC
 * error and result fields. The injected wrapper, logger and app id are the only state the calls
 * share.
 */
package io.lanvira.wallet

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
import io.lanvira.wallet.ethereum.EthereumChain
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.ethereum.chainInfo
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

/**
 * Constructor dependencies, including the app id used for endpoint selection, are supplied by
 * kotlin-inject.
 */
@Inject
internal class RealEmbeddedWalletRepository(
    private val ktorWrapper: KtorWrapper,
    private val lanviraLogger: LanviraLogger,
    private val lanviraAppId: String
) : EmbeddedWalletRepository {

    override suspend fun handleJsonRpc(
        request: EthereumRpcRequest,
        chain: EthereumChain
    ): Result<EthereumRpcResponse> {
        lanviraLogger.internal("Handling JSON-RPC request: ${request.method}")

        val endpointResult = getJsonRpcEndpoint(chain)
        // The non-local return ends the call on an endpoint failure before any request body is
        // built or network call is made.
        val endpoint = endpointResult.getOrElse { return Result.failure(it) }

        // The two trailing positional values are constant, so every request carries the same
        // values for them regardless of chain or method.
        val requestBody = JsonRpcRequest(
            method = request.method,
            params = request.params,
            "1",
            "2.0"
        )

        lanviraLogger.debug("Request body: $requestBody")

        // No authentication type is requested, so only whatever addAdditionalHeaders adds for None
        // goes on the call.
        val authType: AuthType = AuthType.None
        val apiResult: ApiResult<RpcResponseData> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val httpClient = ktorWrapper.ktorProvider.httpClient
                try {
                    val httpResponse = httpClient.post {
                        url(endpoint)
                        ktorWrapper.addAdditionalHeaders(this, authType)
                        setBody(requestBody)
                    }
                    // Decoding is wrapped separately so a reply that does not fit RpcResponseData
                    // becomes a GenericError here instead of reaching the SerializationException
                    // branch below.
                    val decoded = runCatching { httpResponse.body<RpcResponseData>() }
                    decoded.fold(
                        onSuccess = { ApiResult.Success(it) },
                        onFailure = {
                            ApiResult.Error.GenericError(
                                it,
                                "The was an issue decoding the network response."
                            )
                        }
                    )
                } catch (e: ClientRequestException) {
                    // The error body is optional; decoding failures yield no body
                    val errorResponse = runCatching {
                        e.response.body<LanviraHttpErrorResponse?>()
                    }.getOrNull()
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorResponse,
                        e,
                        errorResponse?.error ?: "Something went wrong"
                    )
                } catch (e: HttpExceptions) {
                    // Handled the same way as a ClientRequestException: status code from the
                    // attached response, with the optional error body.
                    val errorResponse = runCatching {
                        e.response.body<LanviraHttpErrorResponse?>()
                    }.getOrNull()
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorResponse,
                        e,
                        errorResponse?.error ?: "Something went wrong"
                    )
                } catch (e: SerializationException) {
                    // Reached for serialization failures raised while building or sending the
                    // request, since success-body decode failures are already caught above.
                    ApiResult.Error.SerializationError(
                        e,
                        "Something went wrong while serializing the response"
                    )
                } catch (e: Exception) {
                    ApiResult.Error.GenericError(e, "Something went wrong")
                }
            }

        val response = apiResult.toResult()

        return response.fold(
            onSuccess = { rpcResponse: RpcResponseData ->
                if (rpcResponse.error != null) {
                    Result.failure(
                        EmbeddedWalletException("RPC error: ${rpcResponse.error.message}")
                    )
                } else if (rpcResponse.result != null) {
                    Result.success(
                        EthereumRpcResponse(
                            method = request.method,
                            data = rpcResponse.result
                        )
                    )
                } else {
                    // A reply with neither error nor result, for example a null result, is
                    // reported as a failure instead of an empty success.
                    Result.failure(EmbeddedWalletException("RPC response missing result"))
                }
            },
            onFailure = { Result.failure(it) }
        )
    }

    private fun getJsonRpcEndpoint(chain: EthereumChain): Result<String> {
        return when (chain) {
            is EthereumChain.Custom -> {
                // A custom chain's URL is used as given, with no app id applied and no validation.
                lanviraLogger.debug("Using custom RPC URL: ${chain.rpcUrl}")
                Result.success(chain.rpcUrl)
            }
            is EthereumChain.SupportedEthereumChain -> {
                val chainInfo = chain.chainInfo()
                val rpcUrl = getPreferredEndpointWithApiKeys(
                    endpoints = chainInfo.rpcUrls,
                    lanviraAppId = lanviraAppId
                )

                // A null from getPreferredEndpointWithApiKeys means no usable endpoint was found
                // in the chain's rpcUrls; the failure makes handleJsonRpc return early.
                if (rpcUrl != null) {
                    lanviraLogger.internal("Selected RPC endpoint: $rpcUrl")
                    Result.success(rpcUrl)
                } else {
                    lanviraLogger.error("No RPC URL found for chain: ${chainInfo.name}")
                    val error = EmbeddedWalletException("No RPC URL found for chain: ${chainInfo.name}")
                    Result.failure(error)
                }
            }
        }
    }
}
