package io.lanvira.sdk.oAuth

import android.util.Base64

import io.lanvira.auth.oAuth.PKCEHelper

import java.security.MessageDigest
import java.security.SecureRandom

// Android implementation of PKCEHelper (RFC 7636, S256 method)
class RealPKCEHelper : PKCEHelper {

    private val secureRandom = SecureRandom()

    // 32 random bytes give a 43-character verifier, the shortest the RFC allows.
    override fun generateCodeVerifier(): String = randomUrlSafeString(32)

    // BASE64URL(SHA-256(ASCII(code_verifier))), without padding
    override fun deriveCodeChallenge(codeVerifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII))
        return Base64.encodeToString(digest, BASE64_FLAGS)
    }

    override fun generateStateCode(): String = randomUrlSafeString(32)

    private fun randomUrlSafeString(byteCount: Int): String {
        val bytes = ByteArray(byteCount)
        secureRandom.nextBytes(bytes)
        return Base64.encodeToString(bytes, BASE64_FLAGS)
    }

    private companion object {
        const val BASE64_FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    }
}
