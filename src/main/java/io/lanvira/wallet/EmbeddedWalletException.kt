package io.lanvira.wallet

class EmbeddedWalletException(message: String) : Exception(message)
