package io.lanvira.wallet.nativesigner

import kotlin.io.encoding.Base64
import me.tatarka.inject.annotations.Inject
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.hpke.HPKE

/**
 * Opens data the server sealed to a one-time HPKE key pair.
 */
interface HpkeDecryptor {
    /**
     * Creates a fresh key pair; its public key goes to the server, which seals to it.
     */
    fun createSession(): HpkeSession
}

interface HpkeSession {
    /**
     * The recipient public key, as the KEM serializes it, Base64-encoded.
     */
    val publicKeyBase64: String

    /**
     * Opens [encryptedB64] with the sender's encapsulated key [encapsulatedKeyB64] and returns
     * the plaintext, Base64-encoded.
     */
    fun decrypt(encryptedB64: String, encapsulatedKeyB64: String): String
}

/**
 * HPKE (RFC 9180) in base mode with DHKEM(P-256, HKDF-SHA256), HKDF-SHA256 and
 * ChaCha20-Poly1305, and an empty info and AAD.
 */
@Inject
class RealHpkeDecryptor : HpkeDecryptor {
    override fun createSession(): HpkeSession {
        val hpke = newHpke()
        return RealHpkeSession(hpke, hpke.generatePrivateKey())
    }

    private class RealHpkeSession(
        private val hpke: HPKE,
        private val keyPair: AsymmetricCipherKeyPair,
    ) : HpkeSession {
        override val publicKeyBase64: String = Base64.encode(hpke.serializePublicKey(keyPair.public))

        override fun decrypt(encryptedB64: String, encapsulatedKeyB64: String): String {
            val plaintext = hpke.open(
                Base64.decode(encapsulatedKeyB64),
                keyPair,
                ByteArray(0),
                ByteArray(0),
                Base64.decode(encryptedB64),
                null,
                null,
                null,
            )
            return Base64.encode(plaintext)
        }
    }

    private fun newHpke() = HPKE(HPKE.mode_base, HPKE.kem_P256_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_CHACHA20_POLY1305)
}
