package io.lanvira.wallet

import io.lanvira.wallet.ethereum.EthereumChain
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse

interface EmbeddedWalletRepository {
    /**
     * Sends a plain JSON-RPC request (one the wallet does not sign) to the chain's RPC endpoint.
     */
    suspend fun handleJsonRpc(
        request: EthereumRpcRequest,
        chain: EthereumChain
    ): Result<EthereumRpcResponse>
}
