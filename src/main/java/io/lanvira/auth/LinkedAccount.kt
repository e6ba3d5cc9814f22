package io.lanvira.auth

import io.lanvira.wallet.ChainType

/**
 * An account linked to the user, as exposed by the SDK. Timestamps are epoch seconds.
 */
sealed interface LinkedAccount {
    data class CustomAuth(
        val customUserId: String,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : LinkedAccount

    data class EmailAccount(val emailAddress: String) : LinkedAccount

    data class PhoneAccount(val phoneNumber: String) : LinkedAccount

    data class EmbeddedEthereumWalletAccount(
        val id: String?,
        val address: String,
        val chainId: String?,
        val recoveryMethod: String?,
        val hdWalletIndex: Int,
        val imported: Boolean,
    ) : LinkedAccount

    data class EmbeddedSolanaWalletAccount(
        val id: String?,
        val address: String,
        val chainId: String?,
        val recoveryMethod: String?,
        val hdWalletIndex: Int,
        val imported: Boolean,
    ) : LinkedAccount

    data class ExternalWalletAccount(
        val address: String,
        val chainType: ChainType,
        val chainId: String?,
        val walletClientType: String?,
        val connectorType: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : LinkedAccount

    data class GoogleOAuthAccount(
        val subject: String,
        val email: String,
        val name: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : LinkedAccount

    data class TwitterOAuthAccount(
        val subject: String,
        val username: String,
        val name: String?,
        val email: String?,
        val profilePictureUrl: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : LinkedAccount

    data class DiscordOAuthAccount(
        val subject: String,
        val username: String,
        val email: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : LinkedAccount

    data class TelegramAccount(
        val telegramUserId: String,
        val firstName: String?,
        val lastName: String?,
        val username: String?,
        val photoUrl: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : LinkedAccount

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
    ) : LinkedAccount
}
