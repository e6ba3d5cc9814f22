/*
 * Presents one embedded wallet's details as an Ethereum wallet. The identity fields and the
 * provider are set once at construction from the same details object. Signer changes go to
 * WalletSignerService with this wallet passed as the subject. Transaction history goes to
 * WalletTransactionService, but only when the TEE checks pass.
 */
package io.lanvira.wallet.ethereum

import io.lanvira.wallet.ChainType
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.LanviraStack
import io.lanvira.wallet.SignerInput
import io.lanvira.wallet.signer.WalletSignerService
import io.lanvira.wallet.signer.lanviraStack
import io.lanvira.wallet.transactions.GetTransactionsParams
import io.lanvira.wallet.transactions.TransactionChain
import io.lanvira.wallet.transactions.TransactionsPage
import io.lanvira.wallet.transactions.WalletTransactionService

import me.tatarka.inject.annotations.Assisted
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealEmbeddedEthereumWallet(
    @Assisted embeddedWalletDetails: EmbeddedWalletDetails,
    embeddedEthereumWalletProviderCreator: (EmbeddedWalletDetails) -> EmbeddedEthereumWalletProvider,
    private val walletSignerService: WalletSignerService,
    private val walletTransactionService: WalletTransactionService,
) : EmbeddedEthereumWallet {
    override val id: String? = embeddedWalletDetails.id
    override val address: String = embeddedWalletDetails.address
    override val chainId: String? = embeddedWalletDetails.chainId
    override val recoveryMethod: String? = embeddedWalletDetails.recoveryMethod
    override val hdWalletIndex: Int = embeddedWalletDetails.hdWalletIndex
    /**
     * chainType is fixed to Ethereum, whatever the details contain.
     */
    override val chainType: ChainType = ChainType.Ethereum

    /**
     * The provider is built once per wallet, from the same details used for the fields above.
     */
    override val provider: EmbeddedEthereumWalletProvider = embeddedEthereumWalletProviderCreator(embeddedWalletDetails)

    /**
     * Passing this lets the signer service act on this wallet's identity, for all three signer
     * calls.
     */
    override suspend fun addSigners(signers: List<SignerInput>): Result<Unit> =
        walletSignerService.addSigners(this, signers)

    override suspend fun removeSigner(signerId: String): Result<Unit> =
        walletSignerService.removeSigner(this, signerId)

    override suspend fun removeAllSigners(): Result<Unit> =
        walletSignerService.removeAllSigners(this)

    override suspend fun getTransactions(
        params: GetTransactionsParams<TransactionChain.Evm>,
    ): Result<TransactionsPage> {
        val walletId = id
        // Both conditions must hold: the top-level lanviraStack must be TEE, and the wallet must
        // have an id. For example, a TEE stack with a null id still fails, and the transaction
        // service is never called.
        if (lanviraStack != LanviraStack.TEE || walletId == null) {
            return Result.failure(EmbeddedWalletException("getTransactions requires a TEE wallet."))
        }
        // walletId is non-null here, and the service's Result is returned as is.
        return walletTransactionService.getTransactions(walletId, params)
    }
}
