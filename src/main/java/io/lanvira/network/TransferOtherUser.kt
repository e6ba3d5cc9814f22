package io.lanvira.network

import kotlinx.serialization.Serializable

/**
 * Details of the other user involved in a failed transfer.
 * @property embeddedWalletAddress The address of the embedded wallet.
 * @property farcasterEmbeddedAddress The Farcaster embedded address.
 * @property oAuthUserInfo The user information for the OAuth account.
 */
@Serializable
data class TransferOtherUser(
    val embeddedWalletAddress: String? = null,
    val farcasterEmbeddedAddress: String? = null,
    val oAuthUserInfo: Map<String, String?>? = null,
)
