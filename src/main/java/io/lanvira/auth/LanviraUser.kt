package io.lanvira.auth

import io.lanvira.auth.mfa.LanviraUserMfa
import io.lanvira.wallet.ethereum.EmbeddedEthereumWallet
import io.lanvira.wallet.solana.EmbeddedSolanaWallet
import io.lanvira.wallet.walletApi.WalletApiPayload
import kotlinx.serialization.KSerializer

/**
 * The signed-in user. Every value is read from the current session on access.
 */
interface LanviraUser {
    val id: String

    val linkedAccounts: List<LinkedAccount>

    val mfaMethods: List<MfaMethod>

    val identityToken: String?

    val embeddedEthereumWallets: List<EmbeddedEthereumWallet>

    val embeddedSolanaWallets: List<EmbeddedSolanaWallet>

    val mfa: LanviraUserMfa

    suspend fun refresh(): Result<Unit>

    suspend fun getAccessToken(): Result<String>

    suspend fun migrateWalletsIfNeeded(): Result<Unit>

    suspend fun <T> generateAuthorizationSignature(
        payload: WalletApiPayload<T>,
        serializer: KSerializer<WalletApiPayload<T>>,
    ): Result<String>

    suspend fun generateAuthorizationSignature(payload: ByteArray): Result<String>

    suspend fun createEthereumWallet(allowAdditional: Boolean = false): Result<EmbeddedEthereumWallet>

    suspend fun createSolanaWallet(allowAdditional: Boolean = false): Result<EmbeddedSolanaWallet>
}
