package io.lanvira.wallet

/**
 * Drops the cached user signer key, e.g. on logout or after an MFA change.
 */
interface UserSignerKeyManager {
    suspend fun clearStoredKey()
}
