package io.lanvira.wallet.solana

import io.lanvira.wallet.EmbeddedWalletDetails
import me.tatarka.inject.annotations.Inject

interface EmbeddedSolanaWalletFactory {
    fun create(embeddedWalletDetails: EmbeddedWalletDetails): EmbeddedSolanaWallet
}

@Inject
internal class RealEmbeddedSolanaWalletFactory(
    private val walletCreator: (EmbeddedWalletDetails) -> RealEmbeddedSolanaWallet,
) : EmbeddedSolanaWalletFactory {
    override fun create(embeddedWalletDetails: EmbeddedWalletDetails): EmbeddedSolanaWallet =
        walletCreator(embeddedWalletDetails)
}
