/*
 * Follows the siwe contract but takes SiwsMessageParams, offering the same generate, login, link,
 * unlink and transfer calls with Result-wrapped LanviraUser outcomes. It reuses
 * WalletLoginMetadata from the siwe package and declares no deprecated aliases.
 */
package io.lanvira.auth.siws

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.siwe.WalletLoginMetadata

interface LoginWithSiws {
    suspend fun generateMessage(params: SiwsMessageParams): Result<String>
    suspend fun login(
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata? = null,
    ): Result<LanviraUser>
    suspend fun link(
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata? = null,
    ): Result<LanviraUser>
    suspend fun unlink(address: String): Result<LanviraUser>
    /**
     * As in the siwe version, a nonce comes ahead of the message and signature.
     */
    suspend fun transferAccount(
        nonce: String,
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata? = null,
    ): Result<LanviraUser>
}
