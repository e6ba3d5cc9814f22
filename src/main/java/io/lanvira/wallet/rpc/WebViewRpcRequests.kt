package io.lanvira.wallet.rpc

import io.lanvira.wallet.webview.Base64ByteArraySerializer
import kotlinx.serialization.Serializable

/**
 * The RPC bodies sent to the web view wallet inside an rpc event.
 */
@Serializable
data class EthereumRpcRequestBody(
    val method: String,
    val params: List<String>,
)

@Serializable
data class SolanaSignMessageRequest(
    val params: SolanaSignMessageParams,
    val method: String = "signMessage",
)

@Serializable
data class SolanaSignMessageParams(
    @Serializable(with = Base64ByteArraySerializer::class)
    val message: ByteArray,
)

@Serializable
data class SolanaSignTransactionRequest(
    val params: SolanaSignTransactionParams,
    val method: String = "signTransaction",
)

@Serializable
data class SolanaSignTransactionParams(
    @Serializable(with = Base64ByteArraySerializer::class)
    val transaction: ByteArray,
)
