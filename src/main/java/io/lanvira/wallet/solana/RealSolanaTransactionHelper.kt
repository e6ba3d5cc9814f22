/*
 * Extracts the message portion of a serialized Solana transaction and assembles a single-signer
 * signed transaction from a signature and a message. parseTransaction reads the signature-count
 * prefix with readCompactU16, skips that many 64-byte signatures and returns the remaining bytes.
 * buildSignedTransaction can call parseTransaction on an optional original transaction to confirm
 * the message matches before it writes a one-signature layout. Both methods report problems as a
 * failed Result carrying EmbeddedWalletException instead of throwing, and the class keeps no state
 * between calls.
 */
package io.lanvira.wallet.solana

import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWalletException
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealSolanaTransactionHelper(
    private val lanviraLogger: LanviraLogger,
) : SolanaTransactionHelper {
    override fun parseTransaction(transactionBytes: ByteArray): Result<ByteArray> {
        if (transactionBytes.size < 4) {
            return Result.failure(EmbeddedWalletException("Transaction too small to be valid"))
        }

        return try {
            // With no prefix byte to read this returns failure; otherwise sigCountEnd is the index
            // just after the prefix, e.g. a first byte of 1 gives sigCount 1 and sigCountEnd 1.
            val (sigCount, sigCountEnd) =
                readCompactU16(transactionBytes, 0)
                    ?: return Result.failure(EmbeddedWalletException("Failed to read signature count"))

            if (sigCount < 0) {
                return Result.failure(EmbeddedWalletException("Invalid signature count: $sigCount"))
            }

            // Each signature takes 64 bytes, so for sigCount 1 the message begins at index 1 + 64
            // = 65.
            val messageStart = sigCountEnd + (sigCount * 64)
            if (messageStart > transactionBytes.size) {
                return Result.failure(EmbeddedWalletException("Invalid transaction structure: insufficient bytes for signatures"))
            }

            // A message start exactly at the end would give an empty slice, so that case is
            // rejected too.
            if (messageStart >= transactionBytes.size) {
                return Result.failure(EmbeddedWalletException("No message bytes found after signatures"))
            }

            val result = transactionBytes.sliceArray(messageStart until transactionBytes.size)
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(EmbeddedWalletException("Failed to parse transaction: ${e.message}"))
        }
    }

    override fun buildSignedTransaction(
        signature: ByteArray,
        messageBytes: ByteArray,
        originalTransaction: ByteArray?,
    ): Result<ByteArray> {
        return try {
            if (signature.size != 64) {
                lanviraLogger.error("Invalid signature size: ${signature.size}")
                return Result.failure(
                    EmbeddedWalletException("Invalid signature size: ${signature.size} (expected 64)"),
                )
            }

            if (messageBytes.isEmpty()) {
                lanviraLogger.error("Empty message bytes")
                return Result.failure(EmbeddedWalletException("Message bytes cannot be empty"))
            }

            // When an original transaction is given, its message must equal messageBytes byte for
            // byte; a null original skips this check.
            originalTransaction?.let { tx ->
                parseTransaction(tx).onFailure { error ->
                    lanviraLogger.error("Failed to parse original transaction: ${error.message}")
                    // onFailure and onSuccess are inline, so these returns leave
                    // buildSignedTransaction itself, not just the lambda.
                    return Result.failure(error)
                }.onSuccess { parsedMessage ->
                    if (!messageBytes.contentEquals(parsedMessage)) {
                        lanviraLogger.error("Message bytes mismatch with original transaction")
                        return Result.failure(EmbeddedWalletException("Message bytes do not match original transaction"))
                    }
                }
            }

            // Build transaction: [sig_count (1 byte)] + [signature (64 bytes)] + [message]
            val sigCount = byteArrayOf(1)
            // One count byte, 64 signature bytes and the message, so a 200-byte message gives 265
            // bytes, with the message copied from offset 65.
            val signedTransaction = ByteArray(1 + 64 + messageBytes.size)

            sigCount.copyInto(signedTransaction, 0)
            signature.copyInto(signedTransaction, 1)
            messageBytes.copyInto(signedTransaction, 65)

            lanviraLogger.info("Built signed transaction (${signedTransaction.size} bytes)")
            Result.success(signedTransaction)
        } catch (e: Exception) {
            lanviraLogger.error("Failed to build transaction: ${e.message}")
            Result.failure(EmbeddedWalletException("Failed to build signed transaction: ${e.message}"))
        }
    }

    /**
     * Reads a compact-u16 length prefix at [position]; returns the value and the position after it,
     * or null when there are not enough bytes.
     */
    private fun readCompactU16(
        bytes: ByteArray,
        position: Int,
    ): Pair<Int, Int>? {
        if (position >= bytes.size) return null

        // Masking with 0xFF reads the byte as unsigned 0..255, so values above 127 don't turn
        // negative.
        return when (val firstByte = bytes[position].toInt() and 0xFF) {
            in 0..126 -> Pair(firstByte, position + 1)

            127 -> {
                // Two more bytes must follow the first, so index position + 2 has to exist.
                if (position + 2 >= bytes.size) return null
                val length =
                    ((bytes[position + 2].toInt() and 0xFF) shl 8) or
                        (bytes[position + 1].toInt() and 0xFF)
                // The next two bytes form a little-endian value offset by 127; e.g. bytes 127,
                // 0x02, 0x01 give 258 + 127 = 385 and a next position of position + 3.
                Pair(length + 127, position + 3)
            }

            else -> {
                if (position + 2 >= bytes.size) return null
                val length =
                    ((bytes[position + 2].toInt() and 0xFF) shl 14) or
                        (
                            ((bytes[position + 1].toInt() and 0xFF) shl 7) or
                                (firstByte and 0x7F)
                        )
                // ORs the first byte's low 7 bits, the second byte shifted by 7 and the third
                // shifted by 14, then adds 16384; e.g. 0x81, 0x00, 0x00 gives 1 + 16384 = 16385.
                Pair(length + 16384, position + 3)
            }
        }
    }
}
