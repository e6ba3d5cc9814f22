/*
 * Builds a Solana wallet from wallet details. Fields are copied once at construction, and the
 * provider comes from an injected creator given the same details. Signer operations pass this
 * wallet to the signer service. Transaction history is fetched only for TEE wallets with an id,
 * where the stack comes from the lanviraStack extension over recoveryMethod and id.
 */
package io.lanvira.wallet.solana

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

/**
 * The caller supplies embeddedWalletDetails at creation time (assisted), while the provider
 * creator and both services come from injection.
 */
@Inject
internal class RealEmbeddedSolanaWallet(
    @Assisted embeddedWalletDetails: EmbeddedWalletDetails,
    rpcProviderCreator: (embeddedWalletDetails: EmbeddedWalletDetails) -> EmbeddedSolanaWalletProvider,
    private val walletSignerService: WalletSignerService,
    private val walletTransactionService: WalletTransactionService
) : EmbeddedSolanaWallet {
    override val id: String? = embeddedWalletDetails.id
    override val address: String = embeddedWalletDetails.address
    override val chainId: String? = embeddedWalletDetails.chainId
    override val recoveryMethod: String? = embeddedWalletDetails.recoveryMethod
    override val hdWalletIndex: Int = embeddedWalletDetails.hdWalletIndex
    override val chainType: ChainType = ChainType.Solana
    /**
     * The provider is created once per wallet instance, eagerly, during construction.
     */
    override val provider = rpcProviderCreator(embeddedWalletDetails)

    override suspend fun addSigners(signers: List<SignerInput>): Result<Unit> {
        return walletSignerService.addSigners(this, signers)
    }

    override suspend fun removeSigner(signerId: String): Result<Unit> {
        return walletSignerService.removeSigner(this, signerId)
    }

    override suspend fun removeAllSigners(): Result<Unit> {
        return walletSignerService.removeAllSigners(this)
    }

    override suspend fun getTransactions(params: GetTransactionsParams<TransactionChain.Solana>): Result<TransactionsPage> {
        // Copied into a local so the null check smart-casts it to String for the call below.
        val walletId = id
        if (lanviraStack != LanviraStack.TEE || walletId == null) {
            return Result.failure(
                EmbeddedWalletException(
                    message = "getTransactions requires a TEE wallet."
                )
            )
        }
        return walletTransactionService.getTransactions(walletId, params)
    }
}
