package io.lanvira.wallet.ethereum

interface EmbeddedEthereumWalletProvider {
    /**
     * Signing methods go to the wallet; every other method is sent as plain JSON-RPC to the
     * current chain.
     */
    suspend fun request(request: EthereumRpcRequest): Result<EthereumRpcResponse>

    fun switchChain(chain: EthereumChain)
}
