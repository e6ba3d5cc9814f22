/*
 * Turns each SupportedEthereumChain value into a fully populated EthereumChainInfo by matching the
 * receiver in one exhaustive when and returning a literal built inline. Every branch supplies the
 * chain id, display name, slip44 key, native currency, an RpcUrls bundle whose named slots hold
 * endpoint lists, and a BlockExplorers bundle. All branches except the two Filecoin ones also add
 * a Multicall3 record. No state is shared and nothing is cached: each call constructs new objects
 * from constants, so the result depends only on the receiver. Any argument a branch leaves out,
 * including unnamed slots, contracts or isTestnet, takes the default its class declares.
 */
package io.lanvira.wallet.ethereum

import io.lanvira.wallet.ethereum.EthereumChain.Arbitrum
import io.lanvira.wallet.ethereum.EthereumChain.ArbitrumGoerli
import io.lanvira.wallet.ethereum.EthereumChain.Avalanche
import io.lanvira.wallet.ethereum.EthereumChain.AvalancheFuji
import io.lanvira.wallet.ethereum.EthereumChain.Base
import io.lanvira.wallet.ethereum.EthereumChain.BaseGoerli
import io.lanvira.wallet.ethereum.EthereumChain.BaseSepolia
import io.lanvira.wallet.ethereum.EthereumChain.Celo
import io.lanvira.wallet.ethereum.EthereumChain.CeloAlfajores
import io.lanvira.wallet.ethereum.EthereumChain.FilecoinCalibration
import io.lanvira.wallet.ethereum.EthereumChain.FilecoinMainnet
import io.lanvira.wallet.ethereum.EthereumChain.Goerli
import io.lanvira.wallet.ethereum.EthereumChain.LineaMainnet
import io.lanvira.wallet.ethereum.EthereumChain.LineaTestnet
import io.lanvira.wallet.ethereum.EthereumChain.Mainnet
import io.lanvira.wallet.ethereum.EthereumChain.Optimism
import io.lanvira.wallet.ethereum.EthereumChain.OptimismGoerli
import io.lanvira.wallet.ethereum.EthereumChain.Polygon
import io.lanvira.wallet.ethereum.EthereumChain.PolygonMumbai
import io.lanvira.wallet.ethereum.EthereumChain.Sepolia
import io.lanvira.wallet.ethereum.EthereumChain.SupportedEthereumChain

/**
 * Map SupportedEthereumChain to its correct network metadata
 */
internal fun SupportedEthereumChain.chainInfo(): EthereumChainInfo {
    // The when is returned as a value and has no else branch, so it compiles only while its twenty
    // branches cover every SupportedEthereumChain; adding a chain breaks the build here until a
    // branch is written. Across the branches every chainId is distinct, as is every slip44 string,
    // so either can serve as a reverse key. Native symbols are not unique: ETH appears under
    // Mainnet, Goerli, Base and several rollups, MATIC under both Polygon entries and AVAX under
    // both Avalanche entries, so lookups by symbol alone are ambiguous. In every branch the third
    // and fourth RPC slots hold the same endpoint list.
    return when (this) {
        // Mainnet uses the fullest RpcUrls shape in this function: third and fourth carry the same
        // single endpoint, sixth and seventh each pair an http list with a websocket list, and
        // eighth adds one more http list. Arbitrum, Optimism and Polygon follow this same
        // five-slot shape.
        Mainnet -> {
            // decimals = 18 sets the scale between display and base units: under that scale 1.5
            // ETH is 1.5 × 10^18 = 1500000000000000000 base units, already past Int range, and
            // anything above about 9.22 ETH also exceeds Long, so amounts need a big-number type.
            // The third and fourth explorer entries are identical, so either slot yields the same
            // site.
            EthereumChainInfo(
                chainId = 1,
                chainName = "Ethereum",
                slip44 = "homestead",
                nativeCurrency =
                    NativeCurrency(
                        name = "Ether",
                        symbol = "ETH",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(listOf("https://cloudflare-eth.com")),
                        fourth = RpcUrl(listOf("https://cloudflare-eth.com")),
                        sixth = RpcUrl(
                            http = listOf("https://eth-mainnet.g.alchemy.com/v2"),
                            websocket = listOf("wss://eth-mainnet.g.alchemy.com/v2"),
                        ),
                        seventh = RpcUrl(
                            http = listOf("https://mainnet.infura.io/v3"),
                            websocket = listOf("wss://mainnet.infura.io/ws/v3"),
                        ),
                        eighth = RpcUrl(listOf("https://mainnet.rpc.provider.example")),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer(name = "Etherscan", url = "https://etherscan.io"),
                        fourth = BlockExplorer(name = "Etherscan", url = "https://etherscan.io"),
                    ),
                contracts =
                    Contracts(
                        multicall3 =
                            Multicall3(
                                address = "0xca11bde05977b3631167028862be2a173976ca11",
                                blockCreated = 14353601,
                            ),
                    ),
            )
        }

        // Sepolia is one of the branches that passes isTestnet = true explicitly; its native
        // symbol SEP differs from the ETH used by the Goerli branch below.
        Sepolia -> {
            // The RPC layout matches Mainnet's five slots, with third and fourth repeating one
            // endpoint, and both explorer slots hold the same entry. The Multicall3 address is the
            // same lowercase string used by most branches; only blockCreated varies per chain.
            EthereumChainInfo(
                chainId = 11155111,
                chainName = "Sepolia",
                slip44 = "sepolia",
                nativeCurrency =
                    NativeCurrency(
                        name = "Sepolia Ether",
                        symbol = "SEP",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(listOf("https://rpc.sepolia.org")),
                        fourth = RpcUrl(listOf("https://rpc.sepolia.org")),
                        sixth = RpcUrl(
                            http = listOf("https://eth-sepolia.g.alchemy.com/v2"),
                            websocket = listOf("wss://eth-sepolia.g.alchemy.com/v2"),
                        ),
                        seventh = RpcUrl(
                            http = listOf("https://sepolia.infura.io/v3"),
                            websocket = listOf("wss://sepolia.infura.io/ws/v3"),
                        ),
                        eighth = RpcUrl(listOf("https://sepolia.rpc.provider.example")),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("Etherscan", "https://sepolia.etherscan.io"),
                        fourth = BlockExplorer("Etherscan", "https://sepolia.etherscan.io"),
                    ),
                contracts =
                    Contracts(
                        multicall3 =
                            Multicall3(
                                address = "0xca11bde05977b3631167028862be2a173976ca11",
                                blockCreated = 6507670,
                            ),
                    ),
                isTestnet = true,
            )
        }

        // Goerli passes no isTestnet argument, so its flag is whatever EthereumChainInfo declares
        // as default, whereas Sepolia above sets true.
        Goerli -> {
            // RpcUrls here stops at seventh: with no eighth argument that slot takes its class
            // default, so code reading eighth gets that default for this chain rather than an
            // endpoint.
            EthereumChainInfo(
                chainId = 5,
                chainName = "Goerli",
                slip44 = "goerli",
                nativeCurrency =
                    NativeCurrency(
                        name = "Goerli Ether",
                        symbol = "ETH",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(listOf("https://rpc.ankr.com/eth_goerli")),
                        fourth = RpcUrl(listOf("https://rpc.ankr.com/eth_goerli")),
                        sixth = RpcUrl(
                            http = listOf("https://eth-goerli.g.alchemy.com/v2"),
                            websocket = listOf("wss://eth-goerli.g.alchemy.com/v2"),
                        ),
                        seventh = RpcUrl(
                            http = listOf("https://goerli.infura.io/v3"),
                            websocket = listOf("wss://goerli.infura.io/ws/v3"),
                        ),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("Etherscan", "https://goerli.etherscan.io"),
                        fourth = BlockExplorer("Etherscan", "https://goerli.etherscan.io"),
                    ),
                contracts =
                    Contracts(
                        multicall3 =
                            Multicall3(
                                address = "0xca11bde05977b3631167028862be2a173976ca11",
                                blockCreated = 6507670,
                            ),
                    ),
            )
        }

        // Base sets only the third explorer; the fourth slot is left to the BlockExplorers
        // default, so code that prefers fourth does not get a Base site from this entry.
        Base -> {
            // Its RPC bundle skips sixth and seventh, giving third, fourth and eighth only, and
            // the native currency is named after the chain while its symbol stays ETH.
            EthereumChainInfo(
                chainId = 8453,
                chainName = "Base",
                slip44 = "base",
                nativeCurrency =
                    NativeCurrency(
                        name = "Base",
                        symbol = "ETH",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(listOf("https://mainnet.base.org")),
                        fourth = RpcUrl(listOf("https://mainnet.base.org")),
                        eighth = RpcUrl(listOf("https://base-mainnet.rpc.provider.example")),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("Basescout", "https://base.blockscout.com"),
                    ),
                contracts =
                    Contracts(
                        multicall3 =
                            Multicall3(
                                address = "0xca11bde05977b3631167028862be2a173976ca11",
                                blockCreated = 5022,
                            ),
                    ),
            )
        }

        // BaseGoerli has the smallest RPC layout, only third and fourth, both pointing at the same
        // endpoint, and it marks itself a testnet.
        BaseGoerli -> {
            // Both explorer slots carry the same name and site, so which one a caller reads makes
            // no difference for this chain.
            EthereumChainInfo(
                chainId = 84531,
                chainName = "Base Goerli",
                slip44 = "base-goerli",
                nativeCurrency =
                    NativeCurrency(
                        name = "Base Goerli",
                        symbol = "ETH",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(listOf("https://goerli.base.org")),
                        fourth = RpcUrl(listOf("https://goerli.base.org")),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("Basescan", "https://goerli.basescan.org"),
                        fourth = BlockExplorer("Basescan", "https://goerli.basescan.org"),
                    ),
                contracts =
                    Contracts(
                        multicall3 =
                            Multicall3(
                                address = "0xca11bde05977b3631167028862be2a173976ca11",
                                blockCreated = 1376988,
                            ),
                    ),
                isTestnet = true,
            )
        }

        // BaseSepolia is the first branch whose third and fourth explorers differ in both name and
        // site, so the slot a caller reads changes the link it shows.
        BaseSepolia -> {
            // Its RPC slots follow Base's layout of third, fourth and eighth, and isTestnet is set
            // to true.
            EthereumChainInfo(
                chainId = 84532,
                chainName = "Base Sepolia",
                slip44 = "base-sepolia",
                nativeCurrency =
                    NativeCurrency(
                        name = "Ether",
                        symbol = "ETH",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(listOf("https://sepolia.base.org")),
                        fourth = RpcUrl(listOf("https://sepolia.base.org")),
                        eighth = RpcUrl(listOf("https://base-sepolia.rpc.provider.example")),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("BaseScan", "https://sepolia.basescan.org/"),
                        fourth = BlockExplorer("Blockscout", "https://base-sepolia.blockscout.com"),
                    ),
                contracts =
                    Contracts(
                        multicall3 =
                            Multicall3(
                                address = "0xca11bde05977b3631167028862be2a173976ca11",
                                blockCreated = 1059647,
                            ),
                    ),
                isTestnet = true,
            )
        }

        // chainName here is display text that does not match the enum name Optimism, so the
        // display name cannot be derived from the enum value; it has to come through this
        // function.
        Optimism -> {
            // RPC uses the full five-slot layout, and, like BaseSepolia, its two explorer slots
            // name different sites.
            EthereumChainInfo(
                chainId = 10,
                chainName = "OP Mainnet",
                slip44 = "optimism",
                nativeCurrency =
                    NativeCurrency(
                        name = "Ether",
                        symbol = "ETH",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(listOf("https://mainnet.optimism.io")),
                        fourth = RpcUrl(listOf("https://mainnet.optimism.io")),
                        sixth = RpcUrl(
                            http = listOf("https://opt-mainnet.g.alchemy.com/v2"),
                            websocket = listOf("wss://opt-mainnet.g.alchemy.com/v2"),
                        ),
                        seventh = RpcUrl(
                            http = listOf("https://optimism-mainnet.infura.io/v3"),
                            websocket = listOf("wss://optimism-mainnet.infura.io/ws/v3"),
                        ),
                        eighth = RpcUrl(listOf("https://optimism-mainnet.rpc.provider.example")),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("Etherscan", "https://optimistic.etherscan.io"),
                        fourth = BlockExplorer("Optimism BlockExplorer", "https://BlockExplorer.optimism.io"),
                    ),
                contracts =
                    Contracts(
                        multicall3 =
                            Multicall3(
                                address = "0xca11bde05977b3631167028862be2a173976ca11",
                                blockCreated = 4286263,
                            ),
                    ),
            )
        }

        // Polygon's native currency is MATIC with slip44 key matic; the same currency record
        // appears under PolygonMumbai, so the currency alone cannot tell the two apart.
        Polygon -> {
            // The RPC bundle has the full five-slot layout, and both explorer slots hold the same
            // entry.
            EthereumChainInfo(
                chainId = 137,
                chainName = "Polygon",
                slip44 = "matic",
                nativeCurrency =
                    NativeCurrency(
                        name = "MATIC",
                        symbol = "MATIC",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(listOf("https://polygon-rpc.com")),
                        fourth = RpcUrl(listOf("https://polygon-rpc.com")),
                        sixth = RpcUrl(
                            http = listOf("https://polygon-mainnet.g.alchemy.com/v2"),
                            websocket = listOf("wss://polygon-mainnet.g.alchemy.com/v2"),
                        ),
                        seventh = RpcUrl(
                            http = listOf("https://polygon-mainnet.infura.io/v3"),
                            websocket = listOf("wss://polygon-mainnet.infura.io/ws/v3"),
                        ),
                        eighth = RpcUrl(listOf("https://polygon-mainnet.rpc.provider.example")),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("PolygonScan", "https://polygonscan.com"),
                        fourth = BlockExplorer("PolygonScan", "https://polygonscan.com"),
                    ),
                contracts =
                    Contracts(
                        multicall3 =
                            Multicall3(
                                address = "0xca11bde05977b3631167028862be2a173976ca11",
                                blockCreated = 25770160,
                            ),
                    ),
            )
        }

        // FilecoinMainnet is one of the two branches that pass no contracts argument, so contracts
        // takes EthereumChainInfo's default and no Multicall3 address is supplied here; callers
        // batching reads through Multicall3 need to handle that.
        FilecoinMainnet -> {
            // It also fills only the third and fourth RPC slots and only the third explorer, and
            // passes no isTestnet.
            EthereumChainInfo(
                chainId = 314,
                chainName = "Filecoin Mainnet",
                slip44 = "filecoin-mainnet",
                nativeCurrency =
                    NativeCurrency(
                        name = "filecoin",
                        symbol = "FIL",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(listOf("https://api.node.glif.io/rpc/v1")),
                        fourth = RpcUrl(listOf("https://api.node.glif.io/rpc/v1")),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("Filfox", "https://filfox.info/en"),
                    ),
            )
        }

        // OptimismGoerli uses the third, fourth, sixth and seventh RPC slots but no eighth, and
        // passes no isTestnet, leaving both to their defaults.
        OptimismGoerli -> {
            // Both explorer slots point at the same site, and the Multicall3 entry keeps the
            // shared lowercase address with its own blockCreated.
            EthereumChainInfo(
                chainId = 420,
                chainName = "Optimism Goerli",
                slip44 = "optimism-goerli",
                nativeCurrency =
                    NativeCurrency(
                        name = "Goerli Ether",
                        symbol = "ETH",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(listOf("https://goerli.optimism.io")),
                        fourth = RpcUrl(listOf("https://goerli.optimism.io")),
                        sixth = RpcUrl(
                            http = listOf("https://opt-goerli.g.alchemy.com/v2"),
                            websocket = listOf("wss://opt-goerli.g.alchemy.com/v2"),
                        ),
                        seventh = RpcUrl(
                            http = listOf("https://optimism-goerli.infura.io/v3"),
                            websocket = listOf("wss://optimism-goerli.infura.io/ws/v3"),
                        ),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("Etherscan", "https://goerli-optimism.etherscan.io"),
                        fourth = BlockExplorer("Etherscan", "https://goerli-optimism.etherscan.io"),
                    ),
                contracts =
                    Contracts(
                        multicall3 =
                            Multicall3(
                                address = "0xca11bde05977b3631167028862be2a173976ca11",
                                blockCreated = 49461,
                            ),
                    ),
            )
        }

        // Arbitrum mirrors Mainnet's layout: five RPC slots with http and websocket pairs in sixth
        // and seventh, identical third and fourth explorers, and a Multicall3 record.
        Arbitrum -> {
            // Its display name Arbitrum One differs from the enum name, as with Optimism.
            EthereumChainInfo(
                chainId = 42161,
                chainName = "Arbitrum One",
                slip44 = "arbitrum",
                nativeCurrency =
                    NativeCurrency(
                        name = "Ether",
                        symbol = "ETH",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(listOf("https://arb1.arbitrum.io/rpc")),
                        fourth = RpcUrl(listOf("https://arb1.arbitrum.io/rpc")),
                        sixth = RpcUrl(
                            http = listOf("https://arb-mainnet.g.alchemy.com/v2"),
                            websocket = listOf("wss://arb-mainnet.g.alchemy.com/v2"),
                        ),
                        seventh = RpcUrl(
                            http = listOf("https://arbitrum-mainnet.infura.io/v3"),
                            websocket = listOf("wss://arbitrum-mainnet.infura.io/ws/v3"),
                        ),
                        eighth = RpcUrl(listOf("https://arbitrum-mainnet.rpc.provider.example")),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("Arbiscan", "https://arbiscan.io"),
                        fourth = BlockExplorer("Arbiscan", "https://arbiscan.io"),
                    ),
                contracts =
                    Contracts(
                        multicall3 =
                            Multicall3(
                                address = "0xca11bde05977b3631167028862be2a173976ca11",
                                blockCreated = 7654707,
                            ),
                    ),
            )
        }

        // Celo's seventh slot uses the single-list RpcUrl form, so unlike the paired seventh
        // entries elsewhere it gets only the positional list and leaves websocket to its default.
        Celo -> {
            // The Multicall3 address is written in mixed case, with the same hex digits as the
            // lowercase string in most branches; code that compares addresses must ignore case or
            // the two spellings will not match. Its two explorer slots name different sites.
            EthereumChainInfo(
                chainId = 42220,
                chainName = "Celo",
                slip44 = "celo",
                nativeCurrency =
                    NativeCurrency(
                        name = "CELO",
                        symbol = "CELO",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(listOf("https://forno.celo.org")),
                        fourth = RpcUrl(listOf("https://forno.celo.org")),
                        seventh = RpcUrl(listOf("https://celo-mainnet.infura.io/v3")),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("CeloScan", "https://celoscan.io"),
                        fourth = BlockExplorer("Celo BlockExplorer", "https://BlockExplorer.celo.org/mainnet"),
                    ),
                contracts =
                    Contracts(
                        multicall3 =
                            Multicall3(
                                address = "0xcA11bde05977b3631167028862bE2a173976CA11",
                                blockCreated = 13112599,
                            ),
                    ),
            )
        }

        // CeloAlfajores uses the symbol A-CELO while keeping the currency name CELO, so symbol and
        // name cannot be derived from each other; it sets isTestnet = true.
        CeloAlfajores -> {
            // As in Celo, seventh takes the single-list form, the two explorer slots differ, and
            // the Multicall3 address uses the mixed-case spelling.
            EthereumChainInfo(
                chainId = 44787,
                chainName = "Alfajores",
                slip44 = "celo-alfajores",
                nativeCurrency =
                    NativeCurrency(
                        name = "CELO",
                        symbol = "A-CELO",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(listOf("https://alfajores-forno.celo-testnet.org")),
                        fourth = RpcUrl(listOf("https://alfajores-forno.celo-testnet.org")),
                        seventh = RpcUrl(listOf("https://celo-alfajores.infura.io/v3")),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("CeloScan", "https://alfajores.celoscan.io/"),
                        fourth = BlockExplorer("Celo BlockExplorer", "https://BlockExplorer.celo.org/alfajores"),
                    ),
                contracts =
                    Contracts(
                        multicall3 =
                            Multicall3(
                                address = "0xcA11bde05977b3631167028862bE2a173976CA11",
                                blockCreated = 14569001,
                            ),
                    ),
                isTestnet = true,
            )
        }

        // AvalancheFuji and Avalanche share the AVAX symbol and 18 decimals, and their chainIds
        // differ by one, 43113 here against 43114, so chainId is the field to key on.
        AvalancheFuji -> {
            // Only the third and fourth RPC slots are set, both to one endpoint, and no isTestnet
            // argument is passed, so the flag takes its default.
            EthereumChainInfo(
                chainId = 43113,
                chainName = "Avalanche Fuji",
                slip44 = "avalanche-fuji",
                nativeCurrency =
                    NativeCurrency(
                        name = "Avalanche Fuji",
                        symbol = "AVAX",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(listOf("https://api.avax-test.network/ext/bc/C/rpc")),
                        fourth = RpcUrl(listOf("https://api.avax-test.network/ext/bc/C/rpc")),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("SnowTrace", "https://testnet.snowtrace.io"),
                        fourth = BlockExplorer("SnowTrace", "https://testnet.snowtrace.io"),
                    ),
                contracts =
                    Contracts(
                        multicall3 =
                            Multicall3(
                                address = "0xca11bde05977b3631167028862be2a173976ca11",
                                blockCreated = 7096959,
                            ),
                    ),
            )
        }

        // Avalanche has the same minimal RPC layout as its test network, with identical third and
        // fourth endpoints and identical explorer entries.
        Avalanche -> {
            EthereumChainInfo(
                chainId = 43114,
                chainName = "Avalanche",
                slip44 = "avalanche",
                nativeCurrency =
                    NativeCurrency(
                        name = "Avalanche",
                        symbol = "AVAX",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(listOf("https://api.avax.network/ext/bc/C/rpc")),
                        fourth = RpcUrl(listOf("https://api.avax.network/ext/bc/C/rpc")),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("SnowTrace", "https://snowtrace.io"),
                        fourth = BlockExplorer("SnowTrace", "https://snowtrace.io"),
                    ),
                contracts =
                    Contracts(
                        multicall3 =
                            Multicall3(
                                address = "0xca11bde05977b3631167028862be2a173976ca11",
                                blockCreated = 11907934,
                            ),
                    ),
            )
        }

        // The two Linea branches are the only ones that fill the third and fourth RPC slots with
        // paired http and websocket lists, and the only ones that set a fifth explorer alongside
        // third and fourth.
        LineaTestnet -> {
            // It has no sixth or eighth RPC slot and passes isTestnet = true.
            EthereumChainInfo(
                chainId = 59140,
                chainName = "Linea Goerli Testnet",
                slip44 = "linea-testnet",
                nativeCurrency =
                    NativeCurrency(
                        name = "Linea Ether",
                        symbol = "ETH",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(
                            http = listOf("https://rpc.goerli.linea.build"),
                            websocket = listOf("wss://rpc.goerli.linea.build"),
                        ),
                        fourth = RpcUrl(
                            http = listOf("https://rpc.goerli.linea.build"),
                            websocket = listOf("wss://rpc.goerli.linea.build"),
                        ),
                        seventh = RpcUrl(
                            http = listOf("https://linea-goerli.infura.io/v3"),
                            websocket = listOf("wss://linea-goerli.infura.io/ws/v3"),
                        ),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("Etherscan", "https://goerli.lineascan.build"),
                        fourth = BlockExplorer("Etherscan", "https://goerli.lineascan.build"),
                        fifth = BlockExplorer("Blockscout", "https://BlockExplorer.goerli.linea.build"),
                    ),
                contracts =
                    Contracts(
                        multicall3 =
                            Multicall3(
                                address = "0xca11bde05977b3631167028862be2a173976ca11",
                                blockCreated = 498623,
                            ),
                    ),
                isTestnet = true,
            )
        }

        // LineaMainnet is the only branch that passes isTestnet = false explicitly; the other
        // production chains omit the argument and rely on the default.
        LineaMainnet -> {
            // Its RPC and explorer layout matches LineaTestnet, and its Multicall3 address uses
            // the mixed-case spelling shared with the two Celo branches.
            EthereumChainInfo(
                chainId = 59144,
                chainName = "Linea Mainnet",
                slip44 = "linea-mainnet",
                nativeCurrency =
                    NativeCurrency(
                        name = "Linea Ether",
                        symbol = "ETH",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(
                            http = listOf("https://rpc.linea.build"),
                            websocket = listOf("wss://rpc.linea.build"),
                        ),
                        fourth = RpcUrl(
                            http = listOf("https://rpc.linea.build"),
                            websocket = listOf("wss://rpc.linea.build"),
                        ),
                        seventh = RpcUrl(
                            http = listOf("https://linea-mainnet.infura.io/v3"),
                            websocket = listOf("wss://linea-mainnet.infura.io/ws/v3"),
                        ),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("Etherscan", "https://lineascan.build"),
                        fourth = BlockExplorer("Etherscan", "https://lineascan.build"),
                        fifth = BlockExplorer("Blockscout", "https://BlockExplorer.linea.build"),
                    ),
                contracts =
                    Contracts(
                        multicall3 =
                            Multicall3(
                                address = "0xcA11bde05977b3631167028862bE2a173976CA11",
                                blockCreated = 42,
                            ),
                    ),
                isTestnet = false,
            )
        }

        // PolygonMumbai uses slip44 key maticmum and the same MATIC currency as Polygon, so the
        // currency record cannot separate them; chainId 80001 against 137 does.
        PolygonMumbai -> {
            // RPC uses the third, fourth, sixth and seventh slots with no eighth, and isTestnet is
            // set to true.
            EthereumChainInfo(
                chainId = 80001,
                chainName = "Polygon Mumbai",
                slip44 = "maticmum",
                nativeCurrency =
                    NativeCurrency(
                        name = "MATIC",
                        symbol = "MATIC",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(listOf("https://matic-mumbai.chainstacklabs.com")),
                        fourth = RpcUrl(listOf("https://matic-mumbai.chainstacklabs.com")),
                        sixth = RpcUrl(
                            http = listOf("https://polygon-mumbai.g.alchemy.com/v2"),
                            websocket = listOf("wss://polygon-mumbai.g.alchemy.com/v2"),
                        ),
                        seventh = RpcUrl(
                            http = listOf("https://polygon-mumbai.infura.io/v3"),
                            websocket = listOf("wss://polygon-mumbai.infura.io/ws/v3"),
                        ),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("PolygonScan", "https://mumbai.polygonscan.com"),
                        fourth = BlockExplorer("PolygonScan", "https://mumbai.polygonscan.com"),
                    ),
                contracts =
                    Contracts(
                        multicall3 =
                            Multicall3(
                                address = "0xca11bde05977b3631167028862be2a173976ca11",
                                blockCreated = 25770160,
                            ),
                    ),
                isTestnet = true,
            )
        }

        // FilecoinCalibration, like FilecoinMainnet, passes no contracts argument, and it also
        // omits isTestnet, so both take EthereumChainInfo's defaults.
        FilecoinCalibration -> {
            // Its currency symbol is tFIL against FIL on the mainnet branch, with the same 18
            // decimals, and both explorer slots carry the same entry.
            EthereumChainInfo(
                chainId = 314159,
                chainName = "Filecoin Calibration",
                slip44 = "filecoin-calibration",
                nativeCurrency =
                    NativeCurrency(
                        name = "testnet filecoin",
                        symbol = "tFIL",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(listOf("https://api.calibration.node.glif.io/rpc/v1")),
                        fourth = RpcUrl(listOf("https://api.calibration.node.glif.io/rpc/v1")),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("Filscan", "https://calibration.filscan.io"),
                        fourth = BlockExplorer("Filscan", "https://calibration.filscan.io"),
                    ),
            )
        }

        // ArbitrumGoerli is the last branch and, like Arbitrum, pairs http and websocket lists in
        // sixth and seventh, but it has no eighth slot and sets isTestnet = true.
        ArbitrumGoerli -> {
            // Both explorer slots hold one identical entry; because the when is exhaustive, this
            // branch completes the match and its result is returned directly to the caller.
            EthereumChainInfo(
                chainId = 421613,
                chainName = "Arbitrum Goerli",
                slip44 = "arbitrum-goerli",
                nativeCurrency =
                    NativeCurrency(
                        name = "Arbitrum Goerli Ether",
                        symbol = "ETH",
                        decimals = 18,
                    ),
                rpc =
                    RpcUrls(
                        third = RpcUrl(listOf("https://goerli-rollup.arbitrum.io/rpc")),
                        fourth = RpcUrl(listOf("https://goerli-rollup.arbitrum.io/rpc")),
                        sixth = RpcUrl(
                            http = listOf("https://arb-goerli.g.alchemy.com/v2"),
                            websocket = listOf("wss://arb-goerli.g.alchemy.com/v2"),
                        ),
                        seventh = RpcUrl(
                            http = listOf("https://arbitrum-goerli.infura.io/v3"),
                            websocket = listOf("wss://arbitrum-goerli.infura.io/ws/v3"),
                        ),
                    ),
                explorers =
                    BlockExplorers(
                        third = BlockExplorer("Arbiscan", "https://goerli.arbiscan.io/"),
                        fourth = BlockExplorer("Arbiscan", "https://goerli.arbiscan.io/"),
                    ),
                contracts =
                    Contracts(
                        multicall3 =
                            Multicall3(
                                address = "0xca11bde05977b3631167028862be2a173976ca11",
                                blockCreated = 88114,
                            ),
                    ),
                isTestnet = true,
            )
        }
    }
}
