/*
 * Implements Solana wallet sign-in: a nonce from the auth repository becomes a readable message
 * for the wallet to sign. The signed text and signature are then packed into SiwsLoginParams and
 * sent to InternalAuthManager to log in, link or transfer an account. The message is not rebuilt
 * or checked against the nonce here. Link and unlink run inside ensureAuthenticated, while login
 * and transfer call the manager directly.
 */
package io.lanvira.auth.siws

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.TransferType
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.siwe.WalletLoginMetadata
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import kotlinx.datetime.Clock
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLoginWithSiws(
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
    private val lanviraLogger: LanviraLogger,
) : LoginWithSiws {
    /**
     * A repository failure passes through map untouched, so only a successful response reaches
     * createSiwsMessage.
     */
    override suspend fun generateMessage(params: SiwsMessageParams): Result<String> {
        return authRepository.generateSiwsMessage(params.walletAddress)
            .toResult()
            .map { response -> createSiwsMessage(params, response) }
    }

    override suspend fun login(
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata?,
    ): Result<LanviraUser> {
        val loginType =
            LoginType.Siws(
                createSiwsLoginParams(message, signature, params, metadata),
            )

        return internalAuthManager.login(loginType)
    }

    override suspend fun link(
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata?,
    ): Result<LanviraUser> =
        internalAuthManager.ensureAuthenticated {
            // Built inside the ensureAuthenticated block, so linkAccount is reached only through
            // that wrapper; unlink below follows the same pattern.
            val linkType = LinkType.Siws(createSiwsLoginParams(message, signature, params, metadata))
            internalAuthManager.linkAccount(linkType)
        }

    override suspend fun unlink(address: String): Result<LanviraUser> =
        internalAuthManager.ensureAuthenticated {
            internalAuthManager.unlink(UnlinkAccountType.Siws(address))
        }

    override suspend fun transferAccount(
        nonce: String,
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata?,
    ): Result<LanviraUser> {
        val loginParams = createSiwsLoginParams(message, signature, params, metadata)
        // also logs the outcome without altering it, so the caller gets the same Result the
        // manager returned.
        return internalAuthManager.transferAccount(TransferType.Siws(loginParams, nonce)).also { result ->
            result
                .onSuccess { user ->
                    lanviraLogger.internal("SIWS transfer: Succeeded")
                }.onFailure { error ->
                    lanviraLogger.error("SIWS transfer: Failed - ${error.message}")
                }
        }
    }

    private fun createSiwsMessage(
        params: SiwsMessageParams,
        response: InternalSiwsMessage,
    ): String {
        // Instant.toString gives an ISO-8601 UTC timestamp, so two calls with the same nonce still
        // produce different message text.
        val currentTime = Clock.System.now().toString()
        // trimIndent strips the shared leading whitespace but keeps the blank separator lines, so
        // each field starts at column zero.
        return """
        ${params.appDomain} wants you to sign in with your Solana account:
        ${params.walletAddress}

        You are proving you own ${params.walletAddress}.

        URI: ${params.appUri}
        Version: 1
        Chain ID: mainnet
        Nonce: ${response.nonce}
        Issued At: $currentTime
        Resources:
        - https://lanvira.io
        """.trimIndent()
    }

    /**
     * With null metadata, walletClientType and connectorType both become null; message and
     * signature pass through as given.
     */
    private fun createSiwsLoginParams(
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata?,
    ): SiwsLoginParams =
        SiwsLoginParams(
            message = message,
            signature = signature,
            walletAddress = params.walletAddress,
            walletClientType = metadata?.walletClientType,
            connectorType = metadata?.connectorType,
        )
}
