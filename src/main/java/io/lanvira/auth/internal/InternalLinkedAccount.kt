package io.lanvira.auth.internal

import io.lanvira.wallet.ChainType

/**
 * A linked account as held in the session. Timestamps are epoch seconds.
 */
internal sealed interface InternalLinkedAccount {
    val isEmbeddedWallet: Boolean
        get() = this is EmbeddedWalletAccount

    /**
     * A wallet created by this SDK for the user; [hdWalletIndex] 0 is the primary wallet.
     */
    sealed interface EmbeddedWalletAccount : InternalLinkedAccount {
        val id: String?
        val address: String
        val chainId: String?
        val recoveryMethod: String?
        val hdWalletIndex: Int
        val imported: Boolean
    }

    data class EmbeddedEthereumWalletAccount(
        override val id: String?,
        override val address: String,
        override val chainId: String?,
        override val recoveryMethod: String?,
        override val hdWalletIndex: Int,
        override val imported: Boolean,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : EmbeddedWalletAccount

    data class EmbeddedSolanaWalletAccount(
        override val id: String?,
        override val address: String,
        override val chainId: String?,
        override val recoveryMethod: String?,
        override val hdWalletIndex: Int,
        override val imported: Boolean,
    ) : EmbeddedWalletAccount

    data class ExternalWalletAccount(
        val address: String,
        val chainType: ChainType,
        val chainId: String?,
        val walletClientType: String?,
        val connectorType: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : InternalLinkedAccount

    data class CustomAuth(
        val customUserId: String,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : InternalLinkedAccount

    data class EmailAccount(val emailAddress: String) : InternalLinkedAccount

    data class PhoneAccount(val phoneNumber: String) : InternalLinkedAccount

    data class GoogleOAuthAccount(
        val subject: String,
        val email: String,
        val name: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : InternalLinkedAccount

    data class TwitterOAuthAccount(
        val subject: String,
        val username: String,
        val name: String?,
        val email: String?,
        val profilePictureUrl: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : InternalLinkedAccount

    data class DiscordOAuthAccount(
        val subject: String,
        val username: String,
        val email: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : InternalLinkedAccount

    data class TelegramAccount(
        val telegramUserId: String,
        val firstName: String?,
        val lastName: String?,
        val username: String?,
        val photoUrl: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : InternalLinkedAccount

    data class PasskeyAccount(
        val credentialId: String,
        val authenticatorName: String?,
        val createdWithBrowser: String?,
        val createdWithOs: String?,
        val createdWithDevice: String?,
        val publicKey: String?,
        val enrolledInMfa: Boolean,
        val verifiedAt: Long,
        val firstVerifiedAt: Long?,
        val latestVerifiedAt: Long?,
    ) : InternalLinkedAccount
}
