package io.lanvira.wallet

enum class ChainType {
    Ethereum,
    Solana,
}
