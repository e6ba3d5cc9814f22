package io.lanvira.wallet.ethereum

import me.tatarka.inject.annotations.Provides

internal interface EmbeddedEthereumWalletBindings {
    @Provides
    fun RealEmbeddedEthereumWallet.bind(): EmbeddedEthereumWallet = this

    @Provides
    fun RealEmbeddedEthereumWalletFactory.bind(): EmbeddedEthereumWalletFactory = this

    @Provides
    fun RealEmbeddedEthereumWalletProvider.bind(): EmbeddedEthereumWalletProvider = this
}
