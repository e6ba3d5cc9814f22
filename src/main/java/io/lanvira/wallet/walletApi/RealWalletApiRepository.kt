/*
 * Wraps the wallet HTTP API in suspend calls that create, read and update wallets, send RPC
 * requests and list transactions, each returning a Kotlin Result. Every call follows the same
 * path: build a typed Ktor resource, stop with NoNetworkError if the network state is confirmed
 * disconnected, otherwise send through the shared client with authorization headers, decode the
 * body, map each exception family to an ApiResult error, and convert that with toResult.
 * updateWallet and rpc first build a WalletApiPayload describing the request, canonicalize it to a
 * string and have userSigner sign it. Those two steps must succeed before any network check or
 * request happens, and the signature travels in its own header.
 */
package io.lanvira.wallet.walletApi

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.get
import io.ktor.client.plugins.resources.patch
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.resources.Resource
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.baseUrl
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.network.toResult
import io.lanvira.wallet.transactions.GetTransactionsParams
import io.lanvira.wallet.transactions.TransactionChain
import io.lanvira.wallet.transactions.toApiValue
import io.lanvira.wallet.walletApi.crud.WalletApiCreateRequest
import io.lanvira.wallet.walletApi.crud.WalletApiResponse
import io.lanvira.wallet.walletApi.crud.WalletApiUpdateWalletRequest
import io.lanvira.wallet.walletApi.rpc.WalletApiRpcRequest
import io.lanvira.wallet.walletApi.rpc.WalletApiRpcResponse
import io.lanvira.wallet.walletApi.transactions.TransactionsApiResponse
import io.lanvira.wallet.webview.UserSigner
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

/**
 * Built by kotlin-inject from constructor parameters. ktorWrapper supplies the HTTP client,
 * network state and header helper for every call. appId, environment, jsonCanonicalizer and
 * userSigner are used only to build and sign the payloads of updateWallet and rpc.
 */
@Inject
internal class RealWalletApiRepository(
    private val ktorWrapper: KtorWrapper,
    private val userSigner: UserSigner,
    private val appId: String,
    private val environment: LanviraEnvironment,
    private val jsonCanonicalizer: JsonCanonicalizer,
) : WalletApiRepository {
    /**
     * The Ktor Resources plugin resolves these paths against the client's configured base URL. It
     * is an object because the "wallets" path has no placeholders.
     */
    @Serializable
    @Resource("wallets")
    private object WalletCreateResource

    /**
     * Shared by getWallet and updateWallet. walletId fills the {walletId} segment, so "w1"
     * resolves to wallets/w1.
     */
    @Serializable
    @Resource("wallets/{walletId}")
    private data class WalletResource(
        val walletId: String,
    )

    /**
     * Target of rpc. For walletId "w1" it resolves to wallets/w1/rpc, the same suffix that rpc
     * writes into its signed payload.
     */
    @Serializable
    @Resource("wallets/{walletId}/rpc")
    private data class WalletRpcResource(
        val walletId: String,
    )

    /**
     * Target of getTransactions. The filter parameters are added as query parameters in the
     * request builder, not as resource properties.
     */
    @Serializable
    @Resource("wallets/{walletId}/transactions")
    private data class WalletTransactionsResource(
        val walletId: String,
    )

    /**
     * Sends request as a POST body authorized only by the token, with no signature header, unlike
     * updateWallet and rpc.
     */
    override suspend fun createWallet(
        request: WalletApiCreateRequest,
        token: String,
    ): Result<WalletApiResponse> {
        /**
         * Wraps the token so addAdditionalHeaders can apply it to the request builder.
         */
        val authorization = AuthType.Authorization(token)
        val apiResult: ApiResult<WalletApiResponse> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    val response =
                        client.post(WalletCreateResource) {
                            ktorWrapper.addAdditionalHeaders(this, authorization)
                            setBody(request)
                        }
                    // Decoding runs inside runCatching, so a body that fails to decode becomes
                    // GenericError here rather than reaching the SerializationException branch
                    // below.
                    runCatching { response.body<WalletApiResponse>() }.fold(
                        onSuccess = { ApiResult.Success(it) },
                        onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
                    )
                } catch (e: ClientRequestException) {
                    // Tries to read the error body as LanviraHttpErrorResponse, and any decoding
                    // failure becomes null. For example, a 403 whose body decodes yields
                    // HttpError(403, parsed, e, its error text), while an undecodable body yields
                    // HttpError(403, null, e, "Something went wrong").
                    val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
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
        /**
         * Collapses the ApiResult into Result, the only form returned to callers.
         */
        return apiResult.toResult()
    }

    /**
     * Uses the same flow as createWallet, but sends a GET with no body and no signature.
     */
    override suspend fun getWallet(
        walletId: String,
        token: String,
    ): Result<WalletApiResponse> {
        val resource = WalletResource(walletId = walletId)
        val authorization = AuthType.Authorization(token)
        val apiResult: ApiResult<WalletApiResponse> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    val response =
                        client.get(resource) {
                            ktorWrapper.addAdditionalHeaders(this, authorization)
                        }
                    runCatching { response.body<WalletApiResponse>() }.fold(
                        onSuccess = { ApiResult.Success(it) },
                        onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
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
        return apiResult.toResult()
    }

    /**
     * Unlike getWallet, this call must produce a signature before any request is made.
     * Canonicalization or signing failures return immediately as Result.failure, even when the
     * device is offline.
     */
    override suspend fun updateWallet(
        walletId: String,
        request: WalletApiUpdateWalletRequest,
        token: String,
    ): Result<WalletApiResponse> {
        val resource = WalletResource(walletId = walletId)

        // This header map exists only inside the signed payload. This method never appends it to
        // the outgoing request itself.
        val headers = mapOf("lanvira-app-id" to appId)

        // The payload records the literal 1, the absolute URL, the method name, the header map and
        // the request body. The URL suffix "wallets/$walletId" mirrors the WalletResource
        // template, so the signed URL names the same endpoint the PATCH hits; both must change
        // together.
        val payload =
            WalletApiPayload(
                1,
                environment.baseUrl() + "wallets/$walletId",
                "PATCH",
                headers,
                request,
            )

        // WalletApiPayload is generic, so its serializer is built explicitly for the body type.
        // The canonical string is the exact input to signing, and an encoding failure exits the
        // function early.
        val canonicalizedPayload =
            jsonCanonicalizer
                .encode(
                    WalletApiPayload.serializer(WalletApiUpdateWalletRequest.serializer()),
                    payload,
                ).getOrElse { return Result.failure(it) }

        // Signs the canonical string. A signer failure is returned unchanged, and no request is
        // sent.
        val signature = userSigner.signature(canonicalizedPayload).getOrElse { return Result.failure(it) }

        val authorization = AuthType.Authorization(token)
        val apiResult: ApiResult<WalletApiResponse> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    val response =
                        client.patch(resource) {
                            // The signature goes in its own header, appended before
                            // addAdditionalHeaders adds the authorization and other common
                            // headers.
                            headers {
                                append("lanvira-authorization-signature", signature)
                            }
                            ktorWrapper.addAdditionalHeaders(this, authorization)
                            // Only the raw request is sent as the body. The server receives the
                            // body, while the signature covers the whole envelope built above.
                            setBody(request)
                        }
                    runCatching { response.body<WalletApiResponse>() }.fold(
                        onSuccess = { ApiResult.Success(it) },
                        onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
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
        return apiResult.toResult()
    }

    /**
     * Follows the same sign-then-send sequence as updateWallet, but for a POST to the rpc path.
     * Any signing-stage failure again returns before the network check.
     */
    override suspend fun rpc(
        request: WalletApiRpcRequest,
        walletId: String,
        token: String,
    ): Result<WalletApiRpcResponse> {
        val resource = WalletRpcResource(walletId = walletId)

        val headers = mapOf("lanvira-app-id" to appId)

        val payload =
            WalletApiPayload(
                1,
                environment.baseUrl() + "wallets/$walletId/rpc",
                "POST",
                headers,
                request,
            )

        // Uses the payload serializer specialized for WalletApiRpcRequest. A failure here skips
        // signing and the request.
        val canonicalizedPayload =
            jsonCanonicalizer
                .encode(
                    WalletApiPayload.serializer(WalletApiRpcRequest.serializer()),
                    payload,
                ).getOrElse { return Result.failure(it) }

        // The signature is computed once per call from this payload. Changing any payload field
        // after this line would make the sent header stale.
        val signature = userSigner.signature(canonicalizedPayload).getOrElse { return Result.failure(it) }

        val authorization = AuthType.Authorization(token)
        val apiResult: ApiResult<WalletApiRpcResponse> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    val response =
                        client.post(resource) {
                            // The signature header is added before the common headers, as in
                            // updateWallet.
                            headers {
                                append("lanvira-authorization-signature", signature)
                            }
                            ktorWrapper.addAdditionalHeaders(this, authorization)
                            setBody(request)
                        }
                    // Decodes WalletApiRpcResponse. A decoding failure becomes GenericError,
                    // following the same rule as the other calls.
                    runCatching { response.body<WalletApiRpcResponse>() }.fold(
                        onSuccess = { ApiResult.Success(it) },
                        onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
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
        return apiResult.toResult()
    }

    /**
     * This request is not signed. Filters become query parameters, and the token parameter is
     * named accessToken here.
     */
    override suspend fun getTransactions(
        walletId: String,
        params: GetTransactionsParams<out TransactionChain>,
        accessToken: String,
    ): Result<TransactionsApiResponse> {
        val resource = WalletTransactionsResource(walletId = walletId)
        val authorization = AuthType.Authorization(accessToken)
        val apiResult: ApiResult<TransactionsApiResponse> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    val response =
                        client.get(resource) {
                            url {
                                // The chain parameter is always sent. List filters repeat their
                                // key once per element, so assets ["a","b"] produce
                                // asset=a&asset=b. Null filters are omitted, and an empty list
                                // adds no parameter.
                                parameters.append("chain", params.chain.toApiValue())
                                params.assets?.forEach { asset -> parameters.append("asset", asset) }
                                params.tokens?.forEach { token -> parameters.append("token", token) }
                                params.txHash?.let { txHash -> parameters.append("tx_hash", txHash) }
                                params.cursor?.let { cursor -> parameters.append("cursor", cursor) }
                                // Numbers and booleans are sent as their toString values, so limit
                                // 50 becomes "50" and includeArchived true becomes "true".
                                params.limit?.let { limit -> parameters.append("limit", limit.toString()) }
                                params.includeArchived?.let { includeArchived ->
                                    parameters.append("include_archived", includeArchived.toString())
                                }
                            }
                            // Headers are added after the URL is built, in the same way as in the
                            // other calls.
                            ktorWrapper.addAdditionalHeaders(this, authorization)
                        }
                    // Decodes TransactionsApiResponse. Errors are mapped by the same catch
                    // sequence that every other call in this class uses.
                    runCatching { response.body<TransactionsApiResponse>() }.fold(
                        onSuccess = { ApiResult.Success(it) },
                        onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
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
        return apiResult.toResult()
    }
}
