package io.lanvira.auth.internal

import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.LanviraStack

/**
 * The signed-in session: the user and the tokens that authorize requests for them.
 */
internal data class InternalAuthSession(
    val user: InternalLanviraUser,
    val accessToken: String,
    val refreshToken: String,
    val identityToken: String?,
    val loginMethod: LoginMethod,
)

/**
 * Returns the primary embedded wallet (Ethereum preferred, Solana fallback).
 */
internal fun List<InternalLinkedAccount>.primaryWalletForEntropyInfo(): InternalLinkedAccount.EmbeddedWalletAccount? =
    primaryEthereumWalletAccountOrNull() ?: primarySolanaWalletAccountOrNull()

/**
 * Finds the embedded Ethereum wallet at `hdWalletIndex = 0`.
 */
internal fun List<InternalLinkedAccount>.primaryEthereumWalletAccountOrNull(): InternalLinkedAccount.EmbeddedEthereumWalletAccount? =
    filterIsInstance<InternalLinkedAccount.EmbeddedEthereumWalletAccount>().firstOrNull { account -> account.hdWalletIndex == 0 }

/**
 * Finds the embedded Solana wallet at `hdWalletIndex = 0`.
 */
internal fun List<InternalLinkedAccount>.primarySolanaWalletAccountOrNull(): InternalLinkedAccount.EmbeddedSolanaWalletAccount? =
    filterIsInstance<InternalLinkedAccount.EmbeddedSolanaWalletAccount>().firstOrNull { account -> account.hdWalletIndex == 0 }

/**
 * Finds all embedded Ethereum wallets for the current user.
 */
internal fun List<InternalLinkedAccount>.embeddedEthereumWalletAccounts(): List<InternalLinkedAccount.EmbeddedEthereumWalletAccount> =
    filterIsInstance<InternalLinkedAccount.EmbeddedEthereumWalletAccount>()

/**
 * Finds all embedded Solana wallets for the current user.
 */
internal fun List<InternalLinkedAccount>.embeddedSolanaWalletAccounts(): List<InternalLinkedAccount.EmbeddedSolanaWalletAccount> =
    filterIsInstance<InternalLinkedAccount.EmbeddedSolanaWalletAccount>()

/**
 * Converts an internal embedded wallet account to a public EmbeddedWalletDetails model,
 * taking the entropy details from [entropyWallet].
 */
internal fun InternalLinkedAccount.EmbeddedWalletAccount.toEmbeddedWalletDetails(
    entropyWallet: InternalLinkedAccount.EmbeddedWalletAccount
): EmbeddedWalletDetails =
    EmbeddedWalletDetails(
        id = this.id,
        address = this.address,
        chainId = this.chainId,
        recoveryMethod = this.recoveryMethod,
        hdWalletIndex = this.hdWalletIndex,
        chainType = this.chainTypeString,
        imported = this.imported,
        entropyWalletDetails = entropyWallet.toEntropyWalletDetails(),
    )

/**
 * Converts an internal embedded wallet to entropy wallet details.
 */
internal fun InternalLinkedAccount.EmbeddedWalletAccount.toEntropyWalletDetails(): EmbeddedWalletDetails.EntropyWalletDetails =
    EmbeddedWalletDetails.EntropyWalletDetails(
        address = this.address,
        entropyId = this.entropyId,
        entropyIdVerifier = this.entropyIdVerifier,
    )

/**
 * TEE only when the recovery method is exactly "lanvira-v2" and the wallet has an id; a "lanvira-v2"
 * wallet without an id, or any other recovery method, is OnDevice.
 */
internal val InternalLinkedAccount.EmbeddedWalletAccount.lanviraStack: LanviraStack
    get() =
        if (recoveryMethod == "lanvira-v2" && id != null) {
            LanviraStack.TEE
        } else {
            LanviraStack.OnDevice
        }

/**
 * The entropy id is the wallet's own address. toEmbeddedWalletDetails reads it from the entropy
 * wallet passed in, not from the wallet being converted.
 */
private val InternalLinkedAccount.EmbeddedWalletAccount.entropyId: String
    get() = address

/**
 * The when has no else branch, so it compiles only while these two subtypes cover
 * EmbeddedWalletAccount. A new embedded wallet subtype breaks the build until it gets a verifier
 * here.
 */
private val InternalLinkedAccount.EmbeddedWalletAccount.entropyIdVerifier: String
    get() =
        when (this) {
            is InternalLinkedAccount.EmbeddedEthereumWalletAccount -> "ethereum-address-verifier"
            is InternalLinkedAccount.EmbeddedSolanaWalletAccount -> "solana-address-verifier"
        }

/**
 * Becomes EmbeddedWalletDetails.chainType. Exhaustive in the same way as the verifier above, so a
 * new subtype also needs a chain string here.
 */
private val InternalLinkedAccount.EmbeddedWalletAccount.chainTypeString: String
    get() =
        when (this) {
            is InternalLinkedAccount.EmbeddedEthereumWalletAccount -> "ethereum"
            is InternalLinkedAccount.EmbeddedSolanaWalletAccount -> "solana"
        }
