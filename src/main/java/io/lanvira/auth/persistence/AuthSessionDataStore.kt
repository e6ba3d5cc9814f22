package io.lanvira.auth.persistence

import kotlinx.coroutines.flow.Flow

/**
 * Stores the serialized session on the device.
 */
internal interface AuthSessionDataStore {
    /**
     * The stored session JSON, or null when none is stored.
     */
    val authSession: Flow<String?>

    suspend fun saveAuthSession(authSession: String)

    suspend fun clearAuthSession()
}
