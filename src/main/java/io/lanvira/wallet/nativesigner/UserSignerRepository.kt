package io.lanvira.wallet.nativesigner

import io.lanvira.auth.internal.InternalAuthSession
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import kotlin.io.encoding.Base64

internal interface UserSignerRepository {
    /**
     * Returns the cached key while it is valid, else fetches a new one from wallets/authenticate.
     */
    suspend fun getUserSigner(authToken: String, mfaToken: String?): Result<UserSignerKey>

    suspend fun clearUserSigner()

    /**
     * Signs [message] with the user's key (ECDSA P-256 over SHA-256) and returns the DER
     * signature, Base64-encoded.
     */
    suspend fun sign(session: InternalAuthSession, message: ByteArray): Result<String> =
        getUserSigner(session.accessToken, null).mapCatching { key ->
            val privateKey = KeyFactory.getInstance("EC")
                .generatePrivate(PKCS8EncodedKeySpec(Base64.decode(key.privateKeyBase64)))
            val signature = Signature.getInstance("SHA256withECDSA").apply {
                initSign(privateKey)
                update(message)
            }.sign()
            Base64.encode(signature)
        }
}
