/*
 * Persists one signer key, a Base64 private key plus an expiry in milliseconds, as a JSON string
 * under a single DataStore preference, encrypting it with DataEncryptor when that is available.
 * save serializes the key and then encrypts it, storing plaintext if encryption fails or is
 * unavailable. load reverses these steps, treats a value that will not decrypt as plaintext, and
 * clears the entry if JSON decoding fails.
 */
package io.lanvira.wallet.nativesigner

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import io.lanvira.encryption.DataEncryptor
import io.lanvira.logging.LanviraLogger
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealUserSignerKeyStore(
    dataStoreHolder: UserSignerKeyDataStoreHolder,
    private val dataEncryptor: DataEncryptor,
    private val lanviraLogger: LanviraLogger,
) : UserSignerKeyStore {

    private val dataStore: DataStore<Preferences> = dataStoreHolder.dataStore
    private val signerKeyPref = stringPreferencesKey(PREF_KEY)
    /**
     * ignoreUnknownKeys lets load accept stored JSON carrying fields that PersistedUserSignerKey
     * does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun save(key: UserSignerKey) {
        val persisted = PersistedUserSignerKey(
            privateKeyBase64 = key.privateKeyBase64,
            expiresAtMs = key.expiresAtMs,
        )
        val plainText = json.encodeToString(PersistedUserSignerKey.serializer(), persisted)

        // PREF_KEY is the first argument to both encrypt and decrypt, so the two calls pass the
        // same identifier for this entry.
        val dataToStore = if (dataEncryptor.isAvailable) {
            try {
                dataEncryptor.encrypt(PREF_KEY, plainText)
            } catch (e: Exception) {
                lanviraLogger.error("UserSignerKeyStore: Encryption failed, storing plaintext - ${e.message}")
                plainText
            }
        } else {
            lanviraLogger.internal("UserSignerKeyStore: Encryption unavailable, storing plaintext")
            plainText
        }

        dataStore.edit { prefs ->
            prefs[signerKeyPref] = dataToStore
        }
        lanviraLogger.internal("UserSignerKeyStore: Saved signer key to disk")
    }

    override suspend fun load(): UserSignerKey? {
        // Reads the current snapshot once via first(); an absent entry returns null without
        // calling the encryptor.
        val stored: String? = dataStore.data.first()[signerKeyPref]
        if (stored == null) return null

        val plainText = if (dataEncryptor.isAvailable) {
            try {
                dataEncryptor.decrypt(PREF_KEY, stored)
            } catch (e: Exception) {
                // Catching here lets a value that save wrote as plaintext, because encryption
                // failed or was unavailable, still reach the JSON step.
                lanviraLogger.internal("UserSignerKeyStore: Decrypt failed, trying as plaintext - ${e.message}")
                stored
            }
        } else {
            stored
        }

        return try {
            val persisted = json.decodeFromString(PersistedUserSignerKey.serializer(), plainText)
            UserSignerKey(
                privateKeyBase64 = persisted.privateKeyBase64,
                expiresAtMs = persisted.expiresAtMs,
            )
        } catch (e: Exception) {
            lanviraLogger.error("UserSignerKeyStore: Failed to deserialize - ${e.message}")
            // Removing the unreadable entry makes later loads return null at once instead of
            // failing again.
            clear()
            null
        }
    }

    override suspend fun clear() {
        dataStore.edit { prefs ->
            prefs.remove(signerKeyPref)
        }
    }

    private companion object {
        private const val PREF_KEY = "user_signer_key_v1"
    }
}
