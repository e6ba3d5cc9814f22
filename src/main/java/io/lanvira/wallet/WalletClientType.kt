package io.lanvira.wallet

/**
 * The wallet client an external wallet signed in with; toString gives the value sent to the API.
 */
enum class WalletClientType(private val value: String) {
    Lanvira("lanvira"),
    MetaMask("metamask"),
    CoinbaseWallet("coinbase_wallet"),
    Rainbow("rainbow"),
    WalletConnect("wallet_connect"),
    Phantom("phantom"),
    ;

    override fun toString(): String = value
}
