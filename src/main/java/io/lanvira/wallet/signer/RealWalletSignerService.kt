package io.lanvira.wallet.signer

import io.lanvira.auth.LanviraAuth
import io.lanvira.wallet.EmbeddedWallet
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.LanviraStack
import io.lanvira.wallet.SignerInput
import io.lanvira.wallet.walletApi.WalletApiRepository
import io.lanvira.wallet.walletApi.crud.AdditionalSignerParam
import io.lanvira.wallet.walletApi.crud.WalletApiUpdateWalletRequest
import me.tatarka.inject.annotations.Inject

/**
 * Which signing stack backs this wallet.
 *
 * TEE stack: `recoveryMethod == "lanvira-v2"` with a non-null `id`.
 * On-device stack: `recoveryMethod != "lanvira-v2"` or a null `id`.
 */
val EmbeddedWallet.lanviraStack: LanviraStack
    get() = if (recoveryMethod == "lanvira-v2" && id != null) {
        LanviraStack.TEE
    } else {
        // Also the result for any null recoveryMethod.
        LanviraStack.OnDevice
    }

/**
 * Edits a server (TEE) wallet's additional signers: reads the current list from the wallet API,
 * changes it, and PATCHes the whole list back.
 */
@Inject
internal class RealWalletSignerService(
    private val walletApiRepository: WalletApiRepository,
    private val lazyLanviraAuth: Lazy<LanviraAuth>,
) : WalletSignerService {
    private val lanviraAuth: LanviraAuth by lazyLanviraAuth

    override suspend fun addSigners(wallet: EmbeddedWallet, signers: List<SignerInput>): Result<Unit> =
        updateSigners(wallet) { current ->
            // A signer already on the wallet is replaced by the new entry for the same id.
            val added = signers.map { AdditionalSignerParam(it.signerId, it.overridePolicyIds) }
            current.filterNot { existing -> added.any { it.signerId == existing.signerId } } + added
        }

    override suspend fun removeSigner(wallet: EmbeddedWallet, signerId: String): Result<Unit> =
        updateSigners(wallet) { current -> current.filterNot { it.signerId == signerId } }

    override suspend fun removeAllSigners(wallet: EmbeddedWallet): Result<Unit> =
        updateSigners(wallet) { emptyList() }

    private suspend fun updateSigners(
        wallet: EmbeddedWallet,
        change: (List<AdditionalSignerParam>) -> List<AdditionalSignerParam>,
    ): Result<Unit> {
        val walletId = wallet.id
        if (wallet.lanviraStack != LanviraStack.TEE || walletId == null) {
            return Result.failure(EmbeddedWalletException("Signers require a TEE wallet."))
        }
        return lanviraAuth.ensureAuthenticated { session ->
            val token = session.accessToken
            walletApiRepository.getWallet(walletId, token).fold(
                onSuccess = { current ->
                    val signers = change(
                        current.additionalSigners.orEmpty().map { AdditionalSignerParam(it.signerId, it.overridePolicyIds) },
                    )
                    walletApiRepository
                        .updateWallet(walletId, WalletApiUpdateWalletRequest(additionalSigners = signers), token)
                        .map { }
                },
                onFailure = { Result.failure(it) },
            )
        }
    }
}
