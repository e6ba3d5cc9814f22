package io.lanvira.wallet

import io.lanvira.wallet.ethereum.EthereumChain
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.solana.SendOptions
import io.lanvira.wallet.solana.SolanaCluster
import io.lanvira.wallet.solana.SolanaSignAndSendTransactionResponse
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse

interface EmbeddedWalletManager {
    /**
     * @return [Result] containing the new wallet's address
     */
    suspend fun createEthereumWallet(allowAdditional: Boolean): Result<String>

    suspend fun createSolanaWallet(allowAdditional: Boolean): Result<String>

    suspend fun performJsonRpc(request: EthereumRpcRequest): Result<EthereumRpcResponse>

    fun switchChain(chain: EthereumChain)

    suspend fun ethereumRpc(
        embeddedWalletDetails: EmbeddedWalletDetails,
        request: EthereumRpcRequest
    ): Result<EthereumRpcResponse>

    suspend fun solanaSignMessageRpc(
        embeddedWallet: EmbeddedWalletDetails,
        message: ByteArray,
    ): Result<SolanaSignMessageResponse>

    suspend fun solanaSignTransactionRpc(
        embeddedWallet: EmbeddedWalletDetails,
        transaction: ByteArray,
    ): Result<SolanaSignTransactionResponse>

    suspend fun solanaSignAndSendTransactionRpc(
        embeddedWallet: EmbeddedWalletDetails,
        transaction: ByteArray,
        cluster: SolanaCluster,
        rpcUrl: String,
        sendOptions: SendOptions,
    ): Result<SolanaSignAndSendTransactionResponse>

    /**
     * Connects the primary on-device wallet in the background when the user is signed in.
     */
    fun connectWalletIfNeeded()
}
