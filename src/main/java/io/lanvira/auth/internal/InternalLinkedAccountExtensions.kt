/*
 * Converts each internal linked-account variant into the matching public LinkedAccount variant.
 * The public toLinkedAccount picks a branch with a when expression that has no else, so the
 * compiler requires a branch for every InternalLinkedAccount subtype and rejects a new subtype
 * until one is added. Inside each branch `account` is smart-cast to that subtype, so the call
 * resolves to the more specific private overload below rather than recursing into the public one.
 * Each private overload copies fields one by one into the public constructor and computes nothing.
 */
package io.lanvira.auth.internal

import io.lanvira.auth.LinkedAccount

/**
 * Converts an [InternalLinkedAccount] to a public [LinkedAccount].
 */
internal fun InternalLinkedAccount.toLinkedAccount(): LinkedAccount =
    when (val account = this) {
        is InternalLinkedAccount.CustomAuth -> account.toLinkedAccount()
        is InternalLinkedAccount.EmbeddedEthereumWalletAccount -> account.toLinkedAccount()
        is InternalLinkedAccount.EmbeddedSolanaWalletAccount -> account.toLinkedAccount()
        is InternalLinkedAccount.ExternalWalletAccount -> account.toLinkedAccount()
        is InternalLinkedAccount.PhoneAccount -> account.toLinkedAccount()
        is InternalLinkedAccount.EmailAccount -> account.toLinkedAccount()
        is InternalLinkedAccount.GoogleOAuthAccount -> account.toLinkedAccount()
        is InternalLinkedAccount.TwitterOAuthAccount -> account.toLinkedAccount()
        is InternalLinkedAccount.DiscordOAuthAccount -> account.toLinkedAccount()
        is InternalLinkedAccount.TelegramAccount -> account.toLinkedAccount()
        is InternalLinkedAccount.PasskeyAccount -> account.toLinkedAccount()
    }

/**
 * Only the custom user id and the two verification times are carried over.
 */
private fun InternalLinkedAccount.CustomAuth.toLinkedAccount(): LinkedAccount =
    LinkedAccount.CustomAuth(
        customUserId = customUserId,
        firstVerifiedAt = firstVerifiedAt,
        latestVerifiedAt = latestVerifiedAt,
    )

/**
 * Copies id unchanged, so a wallet without an id keeps a null id. Unlike toEmbeddedWalletDetails,
 * it adds no chain type string and no entropy details; the public subtype alone marks the chain.
 */
private fun InternalLinkedAccount.EmbeddedEthereumWalletAccount.toLinkedAccount(): LinkedAccount =
    LinkedAccount.EmbeddedEthereumWalletAccount(
        id = id,
        address = address,
        chainId = chainId,
        recoveryMethod = recoveryMethod,
        hdWalletIndex = hdWalletIndex,
        imported = imported,
    )

/**
 * Copies the same six fields as the Ethereum mapper and differs only in which public subtype it
 * builds.
 */
private fun InternalLinkedAccount.EmbeddedSolanaWalletAccount.toLinkedAccount(): LinkedAccount =
    LinkedAccount.EmbeddedSolanaWalletAccount(
        id = id,
        address = address,
        chainId = chainId,
        recoveryMethod = recoveryMethod,
        hdWalletIndex = hdWalletIndex,
        imported = imported,
    )

/**
 * External wallets carry their own chainType value, copied as is, along with the client and
 * connector types.
 */
private fun InternalLinkedAccount.ExternalWalletAccount.toLinkedAccount(): LinkedAccount =
    LinkedAccount.ExternalWalletAccount(
        address = address,
        chainType = chainType,
        chainId = chainId,
        walletClientType = walletClientType,
        connectorType = connectorType,
        firstVerifiedAt = firstVerifiedAt,
        latestVerifiedAt = latestVerifiedAt,
    )

/**
 * The phone number is the only field copied.
 */
private fun InternalLinkedAccount.PhoneAccount.toLinkedAccount(): LinkedAccount =
    LinkedAccount.PhoneAccount(phoneNumber = phoneNumber)

/**
 * The email address is the only field copied.
 */
private fun InternalLinkedAccount.EmailAccount.toLinkedAccount(): LinkedAccount =
    LinkedAccount.EmailAccount(emailAddress = emailAddress)

/**
 * Copies the subject, email, name and both verification times.
 */
private fun InternalLinkedAccount.GoogleOAuthAccount.toLinkedAccount(): LinkedAccount =
    LinkedAccount.GoogleOAuthAccount(
        subject = subject,
        email = email,
        name = name,
        firstVerifiedAt = firstVerifiedAt,
        latestVerifiedAt = latestVerifiedAt,
    )

/**
 * Copies the username and profile picture URL along with the subject, name, email and verification
 * times.
 */
private fun InternalLinkedAccount.TwitterOAuthAccount.toLinkedAccount(): LinkedAccount =
    LinkedAccount.TwitterOAuthAccount(
        subject = subject,
        username = username,
        name = name,
        email = email,
        profilePictureUrl = profilePictureUrl,
        firstVerifiedAt = firstVerifiedAt,
        latestVerifiedAt = latestVerifiedAt,
    )

/**
 * Copies the subject, username, email and verification times; no name field is passed.
 */
private fun InternalLinkedAccount.DiscordOAuthAccount.toLinkedAccount(): LinkedAccount =
    LinkedAccount.DiscordOAuthAccount(
        subject = subject,
        username = username,
        email = email,
        firstVerifiedAt = firstVerifiedAt,
        latestVerifiedAt = latestVerifiedAt,
    )

/**
 * Keeps the Telegram user id, name parts, username, photo URL and verification times.
 */
private fun InternalLinkedAccount.TelegramAccount.toLinkedAccount(): LinkedAccount =
    LinkedAccount.TelegramAccount(
        telegramUserId = telegramUserId,
        firstName = firstName,
        lastName = lastName,
        username = username,
        photoUrl = photoUrl,
        firstVerifiedAt = firstVerifiedAt,
        latestVerifiedAt = latestVerifiedAt,
    )

/**
 * Copies ten fields, including enrolledInMfa and publicKey, and keeps verifiedAt separate from
 * firstVerifiedAt and latestVerifiedAt.
 */
private fun InternalLinkedAccount.PasskeyAccount.toLinkedAccount(): LinkedAccount =
    LinkedAccount.PasskeyAccount(
        credentialId = credentialId,
        authenticatorName = authenticatorName,
        createdWithBrowser = createdWithBrowser,
        createdWithOs = createdWithOs,
        createdWithDevice = createdWithDevice,
        publicKey = publicKey,
        enrolledInMfa = enrolledInMfa,
        verifiedAt = verifiedAt,
        firstVerifiedAt = firstVerifiedAt,
        latestVerifiedAt = latestVerifiedAt,
    )
