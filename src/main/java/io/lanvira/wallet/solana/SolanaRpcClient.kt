package io.lanvira.wallet.solana

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

interface SolanaRpcClient {
    /**
     * Submits a signed, Base64-encoded transaction and returns its signature.
     */
    suspend fun sendTransaction(
        signedTransaction: String,
        cluster: SolanaCluster,
        rpcUrl: String?,
        sendOptions: SendOptions?,
    ): Result<String>
}

@Serializable
internal data class SolanaRpcRequest(
    val jsonrpc: String,
    val id: String,
    val method: String,
    val params: JsonElement,
)

@Serializable
internal data class SolanaRpcResponse(
    val result: String? = null,
    val error: SolanaRpcError? = null,
)

@Serializable
internal data class SolanaRpcError(
    val code: Int? = null,
    val message: String,
)
