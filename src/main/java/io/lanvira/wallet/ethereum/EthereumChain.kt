package io.lanvira.wallet.ethereum

/**
 * The chain an Ethereum provider sends plain JSON-RPC to: one of the supported chains, whose
 * metadata the SDK knows, or a custom chain given by its RPC URL.
 */
sealed interface EthereumChain {
    data class Custom(val rpcUrl: String) : EthereumChain

    sealed interface SupportedEthereumChain : EthereumChain

    data object Mainnet : SupportedEthereumChain
    data object Sepolia : SupportedEthereumChain
    data object Goerli : SupportedEthereumChain
    data object Base : SupportedEthereumChain
    data object BaseGoerli : SupportedEthereumChain
    data object BaseSepolia : SupportedEthereumChain
    data object Optimism : SupportedEthereumChain
    data object OptimismGoerli : SupportedEthereumChain
    data object Polygon : SupportedEthereumChain
    data object PolygonMumbai : SupportedEthereumChain
    data object FilecoinMainnet : SupportedEthereumChain
    data object FilecoinCalibration : SupportedEthereumChain
    data object Arbitrum : SupportedEthereumChain
    data object ArbitrumGoerli : SupportedEthereumChain
    data object Celo : SupportedEthereumChain
    data object CeloAlfajores : SupportedEthereumChain
    data object Avalanche : SupportedEthereumChain
    data object AvalancheFuji : SupportedEthereumChain
    data object LineaMainnet : SupportedEthereumChain
    data object LineaTestnet : SupportedEthereumChain
}
