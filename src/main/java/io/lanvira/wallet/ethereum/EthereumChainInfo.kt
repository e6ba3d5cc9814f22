package io.lanvira.wallet.ethereum

/**
 * Network metadata of a supported chain.
 */
internal data class EthereumChainInfo(
    val chainId: Int,
    val chainName: String,
    val slip44: String,
    val nativeCurrency: NativeCurrency,
    val rpc: RpcUrls,
    val explorers: BlockExplorers,
    val contracts: Contracts? = null,
    val isTestnet: Boolean = false,
) {
    val name: String get() = chainName
    val rpcUrls: RpcUrls get() = rpc
}

internal data class NativeCurrency(
    val name: String,
    val symbol: String,
    val decimals: Int,
)

/**
 * The chain's RPC endpoints by source; only the first is always present.
 */
internal data class RpcUrls(
    val third: RpcUrl,
    val fourth: RpcUrl? = null,
    val sixth: RpcUrl? = null,
    val seventh: RpcUrl? = null,
    val eighth: RpcUrl? = null,
)

internal data class RpcUrl(
    val http: List<String>,
    val websocket: List<String> = emptyList(),
)

internal data class BlockExplorers(
    val third: BlockExplorer,
    val fourth: BlockExplorer? = null,
    val fifth: BlockExplorer? = null,
)

internal data class BlockExplorer(
    val name: String,
    val url: String,
)

internal data class Multicall3(
    val address: String,
    val blockCreated: Int,
)
