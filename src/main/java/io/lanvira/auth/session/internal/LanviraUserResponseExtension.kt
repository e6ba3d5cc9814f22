/*
 * Converts the user part of a session response into the internal user model. The top-level
 * function copies the id and sends each linked account and MFA method through private per-type
 * mappers. Those mappers return null for entries that cannot be represented, and mapNotNull drops
 * them, so the result keeps the response order without the dropped items. Wallet accounts branch
 * on their Lanvira flag into the embedded or external mapper. The external path turns the chain
 * type string into the ChainType enum.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.InternalLinkedAccount
import io.lanvira.auth.internal.InternalMfaMethod
import io.lanvira.auth.internal.InternalLanviraUser
import io.lanvira.auth.session.LinkedAccountResponse
import io.lanvira.auth.session.MfaMethodResponse
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.wallet.ChainType

/**
 * An empty response list gives an empty list, and a user whose accounts are all unknown still
 * maps, with empty linkedAccounts.
 */
internal fun LanviraUserResponse.toInternalLanviraUser(): InternalLanviraUser {
    return InternalLanviraUser(
        id = this.id,
        linkedAccounts = this.linkedAccounts.mapNotNull { it.toInternalLinkedAccount() },
        mfaMethods = this.mfaMethods.mapNotNull { it.toInternalMfaMethod() },
    )
}

/**
 * Returns null for unknown accounts and for Lanvira wallets without an HD wallet index; the caller
 * drops these.
 */
private fun LinkedAccountResponse.toInternalLinkedAccount(): InternalLinkedAccount? {
    // This when is an expression with no else branch, so the compiler requires it to cover every
    // response subtype; adding a subtype means adding a branch here.
    return when (val accountResponse = this) {
        is LinkedAccountResponse.UnknownAccount -> null
        is LinkedAccountResponse.CustomAuth -> InternalLinkedAccount.CustomAuth(
            customUserId = accountResponse.customUserId,
            firstVerifiedAt = accountResponse.firstVerifiedAt,
            latestVerifiedAt = accountResponse.latestVerifiedAt,
        )
        is LinkedAccountResponse.WalletAccount -> {
            // Only the isLanviraWallet flag picks the mapping. A Lanvira wallet that cannot be mapped
            // as embedded yields null and is never treated as an external wallet.
            if (accountResponse.isLanviraWallet) {
                accountResponse.toInternalEmbeddedWalletOrNull()
            } else {
                accountResponse.toExternalWalletAccount()
            }
        }
        is LinkedAccountResponse.PhoneNumberAccount -> InternalLinkedAccount.PhoneAccount(
            phoneNumber = accountResponse.phoneNumber,
        )
        is LinkedAccountResponse.EmailAddressAccount -> InternalLinkedAccount.EmailAccount(
            emailAddress = accountResponse.emailAddress,
        )
        is LinkedAccountResponse.GoogleOAuthAccount -> InternalLinkedAccount.GoogleOAuthAccount(
            subject = accountResponse.subject,
            email = accountResponse.email,
            name = accountResponse.name,
            firstVerifiedAt = accountResponse.firstVerifiedAt,
            latestVerifiedAt = accountResponse.latestVerifiedAt,
        )
        is LinkedAccountResponse.TwitterOAuthAccount -> InternalLinkedAccount.TwitterOAuthAccount(
            subject = accountResponse.subject,
            username = accountResponse.username,
            name = accountResponse.name,
            email = accountResponse.email,
            profilePictureUrl = accountResponse.profilePictureUrl,
            firstVerifiedAt = accountResponse.firstVerifiedAt,
            latestVerifiedAt = accountResponse.latestVerifiedAt,
        )
        is LinkedAccountResponse.DiscordOAuthAccount -> InternalLinkedAccount.DiscordOAuthAccount(
            subject = accountResponse.subject,
            username = accountResponse.username,
            email = accountResponse.email,
            firstVerifiedAt = accountResponse.firstVerifiedAt,
            latestVerifiedAt = accountResponse.latestVerifiedAt,
        )
        is LinkedAccountResponse.TelegramAccount -> InternalLinkedAccount.TelegramAccount(
            telegramUserId = accountResponse.telegramUserId,
            firstName = accountResponse.firstName,
            lastName = accountResponse.lastName,
            username = accountResponse.username,
            photoUrl = accountResponse.photoUrl,
            firstVerifiedAt = accountResponse.firstVerifiedAt,
            latestVerifiedAt = accountResponse.latestVerifiedAt,
        )
        is LinkedAccountResponse.PasskeyAccount -> InternalLinkedAccount.PasskeyAccount(
            credentialId = accountResponse.credentialId,
            authenticatorName = accountResponse.authenticatorName,
            createdWithBrowser = accountResponse.createdWithBrowser,
            createdWithOs = accountResponse.createdWithOs,
            createdWithDevice = accountResponse.createdWithDevice,
            publicKey = accountResponse.publicKey,
            enrolledInMfa = accountResponse.enrolledInMfa,
            verifiedAt = accountResponse.verifiedAt,
            firstVerifiedAt = accountResponse.firstVerifiedAt,
            latestVerifiedAt = accountResponse.latestVerifiedAt,
        )
    }
}

/**
 * Every non-Lanvira wallet takes this path. All fields pass through unchanged except chainType,
 * which goes through chainTypeConverter, so a null or unrecognised chain type is recorded as
 * Ethereum.
 */
private fun LinkedAccountResponse.WalletAccount.toExternalWalletAccount(): InternalLinkedAccount.ExternalWalletAccount {
    return InternalLinkedAccount.ExternalWalletAccount(
        address = this.address,
        chainType = chainTypeConverter(this.chainType),
        chainId = this.chainId,
        walletClientType = this.walletClientType,
        connectorType = this.connectorType,
        firstVerifiedAt = this.firstVerifiedAt,
        latestVerifiedAt = this.latestVerifiedAt,
    )
}

/**
 * The local hdWalletIndex shadows the property and is non-null after the early return, so both
 * variants receive a definite index.
 */
private fun LinkedAccountResponse.WalletAccount.toInternalEmbeddedWalletOrNull(): InternalLinkedAccount.EmbeddedWalletAccount? {
    // Wallets without an HD wallet index are not mapped to embedded wallets.
    val hdWalletIndex = hdWalletIndex ?: return null

    // This is an exact, case-sensitive comparison, unlike chainTypeConverter. "solana" gives the
    // Solana variant, while "Solana", null or any other value gives the Ethereum variant. The
    // Solana variant receives no verification timestamps, and in both variants a missing imported
    // flag becomes false.
    return if (chainType == "solana") {
        InternalLinkedAccount.EmbeddedSolanaWalletAccount(
            id = id,
            address = address,
            chainId = chainId,
            recoveryMethod = recoveryMethod,
            hdWalletIndex = hdWalletIndex,
            imported = imported ?: false,
        )
    } else {
        InternalLinkedAccount.EmbeddedEthereumWalletAccount(
            id = id,
            address = address,
            chainId = chainId,
            recoveryMethod = recoveryMethod,
            hdWalletIndex = hdWalletIndex,
            imported = imported ?: false,
            firstVerifiedAt = firstVerifiedAt,
            latestVerifiedAt = latestVerifiedAt,
        )
    }
}

/**
 * The value is lowercased before matching, so "SOLANA" maps to Solana. Null and any unrecognised
 * value, for example "bitcoin", fall back to Ethereum instead of failing.
 */
private fun chainTypeConverter(chainType: String?): ChainType {
    return when (chainType?.lowercase()) {
        "ethereum" -> ChainType.Ethereum
        "solana" -> ChainType.Solana
        else -> ChainType.Ethereum
    }
}

/**
 * Unknown MFA methods map to null and the caller drops them; the three known kinds keep only their
 * verifiedAt.
 */
private fun MfaMethodResponse.toInternalMfaMethod(): InternalMfaMethod? {
    return when (val mfaMethodResponse = this) {
        is MfaMethodResponse.Sms -> InternalMfaMethod.Sms(verifiedAt = mfaMethodResponse.verifiedAt)
        is MfaMethodResponse.Totp -> InternalMfaMethod.Totp(verifiedAt = mfaMethodResponse.verifiedAt)
        is MfaMethodResponse.Passkey -> InternalMfaMethod.Passkey(verifiedAt = mfaMethodResponse.verifiedAt)
        is MfaMethodResponse.UnknownMfaMethod -> null
    }
}
