package io.lanvira.encryption

/**
 * Encrypts short strings for storage on the device. [key] names the value and must be the same
 * for encrypt and decrypt.
 */
interface DataEncryptor {
    val isAvailable: Boolean

    fun encrypt(key: String, plainText: String): String

    fun decrypt(key: String, cipherText: String): String
}
