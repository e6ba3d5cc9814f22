package io.lanvira.wallet.nativesigner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The user's authorization key for the wallet API: a P-256 private key (PKCS#8 DER,
 * Base64-encoded) and when it expires, in epoch milliseconds.
 */
data class UserSignerKey(
    val privateKeyBase64: String,
    val expiresAtMs: Long,
)

/**
 * The form a [UserSignerKey] is stored in.
 */
@Serializable
internal data class PersistedUserSignerKey(
    @SerialName("private_key_base64") val privateKeyBase64: String,
    @SerialName("expires_at_ms") val expiresAtMs: Long,
)
