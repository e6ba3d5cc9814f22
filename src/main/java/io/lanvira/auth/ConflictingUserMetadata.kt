package io.lanvira.auth

/**
 * Metadata associated with a conflicting user that already has the account linked
 *
 * @property embeddedWalletAddress The embedded wallet address associated with the conflicting account, or null if none exists
 * @property farcasterEmbeddedAddress The embedded Farcaster address associated with the conflicting account, or null if none exists
 * @property displayName The display name of the conflicting account, or null if none exists
 * @property oAuthUserInfo The OAuth provider information if one is linked, or null if none exists
 */
data class ConflictingUserMetadata(
    val embeddedWalletAddress: String?,
    val farcasterEmbeddedAddress: String?,
    val displayName: String?,
    val oAuthUserInfo: Map<String, String?>?,
)
