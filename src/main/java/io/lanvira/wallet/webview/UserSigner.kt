package io.lanvira.wallet.webview

/**
 * Signs wallet API requests on the user's behalf.
 */
interface UserSigner {
    /**
     * @return the signature over [message], Base64-encoded
     */
    suspend fun signature(message: ByteArray): Result<String>
}
