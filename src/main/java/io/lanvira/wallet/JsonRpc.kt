package io.lanvira.wallet

import kotlinx.serialization.Serializable

/**
 * A JSON-RPC 2.0 request as posted to a chain's RPC endpoint.
 */
@Serializable
internal data class JsonRpcRequest(
    val method: String,
    val params: List<String>,
    val id: String,
    val jsonrpc: String,
)

/**
 * A JSON-RPC 2.0 response; exactly one of result and error is expected.
 */
@Serializable
internal data class RpcResponseData(
    val result: String? = null,
    val error: JsonRpcError? = null,
)

@Serializable
internal data class JsonRpcError(
    val code: Int? = null,
    val message: String,
)
