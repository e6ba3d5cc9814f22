/*
 * Chooses the RPC executor for a wallet by its signing stack: OnDevice maps to the WebView
 * executor, TEE to the wallet API executor.
 */
package io.lanvira.wallet.rpc

import io.lanvira.di.Named
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.LanviraStack
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealWalletRpcExecutorFactory(
    @Named("RealWebViewWalletRPCExecutor") private val lazyWebViewWalletRPCExecutor: Lazy<WalletRpcExecutor>,
    @Named("RealWalletApiRPCExecutor") private val lazyWalletApiRPCExecutor: Lazy<WalletRpcExecutor>
) : WalletRpcExecutorFactory {

    override suspend fun create(embeddedWalletDetails: EmbeddedWalletDetails): WalletRpcExecutor {
        // Exhaustive `when` with no else, so a new LanviraStack value must be mapped here to
        // compile.
        return when (embeddedWalletDetails.lanviraStack) {
            // Reading value creates the executor on first use, so an unused stack's executor is
            // not built here.
            LanviraStack.OnDevice -> lazyWebViewWalletRPCExecutor.value
            LanviraStack.TEE -> lazyWalletApiRPCExecutor.value
        }
    }
}
