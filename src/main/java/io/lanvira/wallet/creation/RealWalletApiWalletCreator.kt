package io.lanvira.wallet.creation

import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.ChainType
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.walletApi.WalletApiRepository
import io.lanvira.wallet.walletApi.crud.WalletApiCreateRequest
import me.tatarka.inject.annotations.Inject

/**
 * Creates server (TEE) wallets through the wallet API. The server derives nothing from other
 * wallets, so existing addresses and entropy details are not sent; each call creates one more
 * wallet of the chain type.
 */
@Inject
class RealWalletApiWalletCreator(
    private val walletApiRepository: WalletApiRepository,
    private val lanviraLogger: LanviraLogger,
) : WalletCreator {
    companion object {
        const val diQualifierName = "WalletApiWalletCreator"
    }

    override suspend fun createEthereumWallet(
        accessToken: String,
        existingSolanaWalletAddress: String?,
    ): Result<String> = createWallet(accessToken, ChainType.Ethereum)

    override suspend fun createAdditionalEthereumWallet(
        accessToken: String,
        hdWalletIndex: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails,
    ): Result<String> = createWallet(accessToken, ChainType.Ethereum)

    override suspend fun createAdditionalSolanaWallet(
        accessToken: String,
        hdWalletIndex: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails,
    ): Result<String> = createWallet(accessToken, ChainType.Solana)

    override suspend fun createSolanaWallet(
        accessToken: String,
        existingEthereumWalletAddress: String?,
    ): Result<String> = createWallet(accessToken, ChainType.Solana)

    private suspend fun createWallet(accessToken: String, chainType: ChainType): Result<String> =
        walletApiRepository
            .createWallet(WalletApiCreateRequest(chainType = chainType.getChainTypeName()), accessToken)
            .map { it.address }
            .onSuccess { lanviraLogger.debug("Newly created ${chainType.getChainTypeName()} wallet address: $it") }
            .onFailure { lanviraLogger.error("Error creating ${chainType.getChainTypeName()} wallet: ${it.message}") }
}
