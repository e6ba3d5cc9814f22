package io.lanvira.wallet.ethereum

import io.lanvira.wallet.EmbeddedWalletDetails
import me.tatarka.inject.annotations.Inject

interface EmbeddedEthereumWalletFactory {
    fun create(embeddedWalletDetails: EmbeddedWalletDetails): EmbeddedEthereumWallet
}

@Inject
internal class RealEmbeddedEthereumWalletFactory(
    private val walletCreator: (EmbeddedWalletDetails) -> RealEmbeddedEthereumWallet,
) : EmbeddedEthereumWalletFactory {
    override fun create(embeddedWalletDetails: EmbeddedWalletDetails): EmbeddedEthereumWallet =
        walletCreator(embeddedWalletDetails)
}
