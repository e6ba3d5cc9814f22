package io.lanvira.wallet.solana

import me.tatarka.inject.annotations.Provides

internal interface EmbeddedSolanaWalletBindings {
    @Provides
    fun RealEmbeddedSolanaWallet.bind(): EmbeddedSolanaWallet = this

    @Provides
    fun RealEmbeddedSolanaWalletFactory.bind(): EmbeddedSolanaWalletFactory = this

    @Provides
    fun RealEmbeddedSolanaWalletProvider.bind(): EmbeddedSolanaWalletProvider = this

    @Provides
    fun RealSolanaRpcClient.bind(): SolanaRpcClient = this

    @Provides
    fun RealSolanaTransactionHelper.bind(): SolanaTransactionHelper = this
}
