package io.lanvira.wallet.ethereum

import kotlinx.serialization.Serializable

/**
 * An Ethereum JSON-RPC request; every param is passed as a string (objects as JSON text).
 */
@Serializable
data class EthereumRpcRequest(
    val method: String,
    val params: List<String>,
)

/**
 * The answer to an [EthereumRpcRequest]: the method it answers and its result as a string.
 */
data class EthereumRpcResponse(
    val method: String,
    val data: String,
)
