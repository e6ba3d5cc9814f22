package io.lanvira.wallet.solana

/**
 * @property signature the signature, Base64-encoded
 */
data class SolanaSignMessageResponse(
    val signature: String,
)

/**
 * @property signedTransaction the signed transaction, Base64-encoded
 */
data class SolanaSignTransactionResponse(
    val signedTransaction: String,
)

/**
 * @property signature the submitted transaction's signature
 * @property chainId the CAIP-2 id of the cluster it was sent to
 */
data class SolanaSignAndSendTransactionResponse(
    val signature: String,
    val chainId: String,
)
