/*
 * Routes Ethereum JSON-RPC requests for one embedded wallet. Signing and transaction methods in a
 * fixed list go to the manager's ethereumRpc together with this wallet's details. Every other
 * method goes to performJsonRpc without them. Chain switching is passed to the manager with only
 * the chain.
 */
package io.lanvira.wallet.ethereum

import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletManager

import me.tatarka.inject.annotations.Assisted
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealEmbeddedEthereumWalletProvider(
    @Assisted private val embeddedWalletDetails: EmbeddedWalletDetails,
    private val embeddedWalletManager: EmbeddedWalletManager,
    private val lanviraLogger: LanviraLogger,
) : EmbeddedEthereumWalletProvider {

    // Methods handled by the embedded wallet itself; all others are forwarded as plain JSON-RPC.
    private val walletRpcMethods = listOf(
        "eth_sign",
        "personal_sign",
        "secp256k1_sign",
        "eth_populateTransactionRequest",
        "eth_signTypedData_v4",
        "eth_signTransaction",
        "eth_sendTransaction",
    )

    /**
     * The method name is logged before routing, for both paths.
     */
    override suspend fun request(request: EthereumRpcRequest): Result<EthereumRpcResponse> {
        lanviraLogger.internal("Received RPC request! method: ${request.method}")
        // The match is an exact, case-sensitive string comparison. For example, "eth_chainId" is
        // not listed, so it goes to performJsonRpc.
        return if (request.method in walletRpcMethods) {
            embeddedWalletManager.ethereumRpc(embeddedWalletDetails, request)
        } else {
            embeddedWalletManager.performJsonRpc(request)
        }
    }

    override fun switchChain(chain: EthereumChain) {
        // No wallet details are passed here, unlike in ethereumRpc.
        embeddedWalletManager.switchChain(chain)
    }
}
