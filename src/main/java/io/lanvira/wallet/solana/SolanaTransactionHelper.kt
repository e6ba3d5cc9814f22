package io.lanvira.wallet.solana

interface SolanaTransactionHelper {
    /**
     * Returns the message bytes of a serialized transaction, without its signatures.
     */
    fun parseTransaction(transactionBytes: ByteArray): Result<ByteArray>

    /**
     * Builds a transaction carrying the single [signatureBytes] over [parsedTransaction], the
     * message bytes; when [originalTransactionBytes] is given its message must match.
     */
    fun buildSignedTransaction(
        signatureBytes: ByteArray,
        parsedTransaction: ByteArray,
        originalTransactionBytes: ByteArray?,
    ): Result<ByteArray>
}
