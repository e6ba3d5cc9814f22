package io.lanvira.wallet.solana

interface EmbeddedSolanaWalletProvider {
    /**
     * @return the signature, Base64-encoded
     */
    suspend fun signMessage(message: ByteArray): Result<String>

    /**
     * @param message the message bytes, Base64-encoded
     */
    suspend fun signMessage(message: String): Result<String>

    /**
     * @return the signed transaction, Base64-encoded
     */
    suspend fun signTransaction(transaction: ByteArray): Result<String>

    /**
     * Signs the transaction and submits it to [cluster] through [rpcUrl].
     *
     * @return the transaction signature
     */
    suspend fun signAndSendTransaction(
        transaction: ByteArray,
        cluster: SolanaCluster,
        rpcUrl: String,
        sendOptions: SendOptions = SendOptions(),
    ): Result<String>
}
