package io.lanvira.wallet.creation

import io.lanvira.appconfig.EmbeddedWalletConfig
import io.lanvira.wallet.EmbeddedWalletDetails

/**
 * Creates embedded wallets on one stack. Every method returns the new wallet's address.
 */
interface WalletCreator {
    suspend fun createEthereumWallet(
        accessToken: String,
        existingSolanaWalletAddress: String?,
    ): Result<String>

    suspend fun createAdditionalEthereumWallet(
        accessToken: String,
        hdWalletIndex: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails,
    ): Result<String>

    suspend fun createAdditionalSolanaWallet(
        accessToken: String,
        hdWalletIndex: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails,
    ): Result<String>

    suspend fun createSolanaWallet(
        accessToken: String,
        existingEthereumWalletAddress: String?,
    ): Result<String>
}

interface WalletCreatorFactory {
    suspend fun create(embeddedWalletConfig: EmbeddedWalletConfig): WalletCreator
}
