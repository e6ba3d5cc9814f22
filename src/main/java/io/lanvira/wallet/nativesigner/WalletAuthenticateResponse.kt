/*
 * Deserializes a wallet authenticate reply from snake_case JSON fields into an encrypted
 * authorization key and its expiry value.
 */
package io.lanvira.wallet.nativesigner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class WalletAuthenticateResponse(
    @SerialName("encrypted_authorization_key")
    val encryptedAuthorizationKey: EncryptedAuthorizationKey,
    @SerialName("expires_at")
    val expiresAt: Long
)
