/*
 * Maps each ChainType to the lowercase chain name sent in additional-wallet requests.
 */
@file:JvmName("RealWebViewWalletCreatorKt")

package io.lanvira.wallet.creation

import io.lanvira.wallet.ChainType

internal fun ChainType.getChainTypeName(): String =
    when (this) {
        ChainType.Ethereum -> "ethereum"
        ChainType.Solana -> "solana"
    }
