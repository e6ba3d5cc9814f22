package io.lanvira.wallet

/**
 * An embedded wallet of the signed-in user, on either chain.
 */
interface EmbeddedWallet {
    val id: String?
    val address: String
    val chainId: String?
    val recoveryMethod: String?
    val hdWalletIndex: Int
    val chainType: ChainType

    /**
     * Adds the given signers to this wallet. Only server (TEE) wallets support signers.
     */
    suspend fun addSigners(signers: List<SignerInput>): Result<Unit>

    suspend fun removeSigner(signerId: String): Result<Unit>

    suspend fun removeAllSigners(): Result<Unit>
}
