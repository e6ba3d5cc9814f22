package io.lanvira.encryption

import android.content.Context
import android.util.Base64
import com.google.crypto.tink.Aead
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import me.tatarka.inject.annotations.Inject

/**
 * AES-256-GCM through Tink. The keyset lives in the app's SharedPreferences, not in the Android
 * Keystore. The value's key is bound as associated data, so a value decrypts only under its key.
 */
@Inject
class TinkDataEncryptor(
    private val context: Context,
) : DataEncryptor {
    // Null when Tink could not be set up; the encryptor is then unavailable.
    private val aead: Aead? by lazy {
        runCatching {
            AeadConfig.register()
            AndroidKeysetManager.Builder()
                .withSharedPref(context, KEYSET_NAME, PREF_FILE_NAME)
                .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
                .build()
                .keysetHandle
                .getPrimitive(RegistryConfiguration.get(), Aead::class.java)
        }.getOrNull()
    }

    override val isAvailable: Boolean
        get() = aead != null

    override fun encrypt(key: String, plainText: String): String {
        val cipherText = checkNotNull(aead).encrypt(plainText.toByteArray(), key.toByteArray())
        return Base64.encodeToString(cipherText, Base64.NO_WRAP)
    }

    override fun decrypt(key: String, cipherText: String): String {
        val plainText = checkNotNull(aead).decrypt(Base64.decode(cipherText, Base64.NO_WRAP), key.toByteArray())
        return String(plainText)
    }

    private companion object {
        const val KEYSET_NAME = "lanvira_data_keyset"
        const val PREF_FILE_NAME = "lanvira_data_keyset_prefs"
    }
}
