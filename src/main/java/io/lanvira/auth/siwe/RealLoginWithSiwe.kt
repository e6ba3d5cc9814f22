/*
 * Builds SIWE sign-in messages and turns signed ones into login, link, unlink and account-transfer
 * requests for InternalAuthManager. The flow starts with generateMessage, which gets a nonce from
 * AuthRepository and formats the message text here. The caller signs that text and passes the
 * message, the signature and the same params back to login, link or transferAccount. Those three
 * build their request through createSiweParams. Only link and unlink run inside
 * ensureAuthenticated. The generateSiweMessage, loginWithSiwe, linkWithSiwe and unlinkWallet
 * methods forward to their shorter-named counterparts.
 */
package io.lanvira.auth.siwe

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.TransferType
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import kotlinx.datetime.Clock
import me.tatarka.inject.annotations.Inject

/**
 * Holds no state of its own beyond the three injected collaborators, so calls do not depend on
 * each other except through the message text the caller carries between them.
 */
@Inject
internal class RealLoginWithSiwe(
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
    private val lanviraLogger: LanviraLogger
) : LoginWithSiwe {

    /**
     * The statement is fixed text placed in every generated message, independent of params.
     */
    private object Constants {
        const val SIWE_MESSAGE_STATEMENT =
            "By signing, you are proving you own this wallet and logging in. " +
                "This does not initiate a transaction or cost any fees."
    }

    override suspend fun generateMessage(params: SiweMessageParams): Result<String> {
        // Only the nonce from the repository response is used; the domain, address, URI and chain
        // ID come from the caller's params.
        val result = authRepository.generateSiweMessage(params.walletAddress).toResult()
        return if (result.isSuccess) {
            val message = createSiweMessage(params, result.getOrThrow())
            Result.success(message)
        } else {
            // When isSuccess is false, exceptionOrNull returns the stored exception, so the
            // non-null assertion holds and the original error is passed through unchanged.
            Result.failure(result.exceptionOrNull()!!)
        }
    }

    override suspend fun login(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?
    ): Result<LanviraUser> {
        // The message and signature are forwarded as given; nothing here checks that the message
        // came from generateMessage or matches params.
        val loginType = LoginType.Siwe(
            params = createSiweParams(
                message = message,
                signature = signature,
                params = params,
                metadata = metadata
            )
        )

        return internalAuthManager.login(loginType)
    }

    override suspend fun link(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?
    ): Result<LanviraUser> {
        // Unlike login, linking runs inside ensureAuthenticated, so the link request is built and
        // sent within that wrapper.
        return internalAuthManager.ensureAuthenticated {
            val linkType = LinkType.Siwe(
                params = createSiweParams(
                    message = message,
                    signature = signature,
                    params = params,
                    metadata = metadata
                )
            )
            internalAuthManager.linkAccount(linkType = linkType)
        }
    }

    override suspend fun unlink(address: String): Result<LanviraUser> = internalAuthManager.ensureAuthenticated {
        val unlinkType = UnlinkAccountType.Siwe(address = address)
        internalAuthManager.unlink(unlinkType)
    }

    override suspend fun transferAccount(
        nonce: String,
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?
    ): Result<LanviraUser> {
        // The nonce travels beside the SIWE params rather than inside them.
        val transferType = TransferType.Siwe(
            params = createSiweParams(
                message = message,
                signature = signature,
                params = params,
                metadata = metadata
            ),
            nonce = nonce
        )

        // onSuccess and onFailure only log and return the same Result, so callers see the
        // manager's outcome unchanged.
        return internalAuthManager.transferAccount(transferType)
            .onSuccess { user ->
                lanviraLogger.internal("SIWE transfer: Succeeded")
            }
            .onFailure { error ->
                lanviraLogger.error("SIWE transfer: Failed - ${error.message}")
            }
    }

    override suspend fun generateSiweMessage(params: SiweMessageParams): Result<String> {
        return generateMessage(params)
    }

    override suspend fun loginWithSiwe(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata
    ): Result<LanviraUser> {
        // The metadata here is non-null but goes to login, which also accepts null.
        return login(
            message = message,
            signature = signature,
            params = params,
            metadata = metadata
        )
    }

    override suspend fun linkWithSiwe(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata
    ): Result<LanviraUser> {
        return link(
            message = message,
            signature = signature,
            params = params,
            metadata = metadata
        )
    }

    override suspend fun unlinkWallet(address: String): Result<LanviraUser> {
        return unlink(address)
    }

    /**
     * Each call reads the clock, so two messages for the same nonce differ in their Issued At
     * line; trimIndent strips the shared indentation and the leading and trailing blank lines.
     */
    private fun createSiweMessage(params: SiweMessageParams, response: InternalSiweMessage): String {
        // Build the SIWE message text, including a Resources section
        val issuedAt = Clock.System.now().toString()

        return """
        ${params.appDomain} wants you to sign in with your Ethereum account:
        ${params.walletAddress}

        ${Constants.SIWE_MESSAGE_STATEMENT}

        URI: ${params.appUri}
        Version: 1
        Chain ID: ${params.chainId}
        Nonce: ${response.nonce}
        Issued At: $issuedAt
        Resources:
        - https://sdk-vendor.example
        """.trimIndent()
    }

    private fun createSiweParams(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?
    ): SiweLoginParams {
        // When metadata is null, both walletClientType and connectorType are sent as null.
        return SiweLoginParams(
            message = message,
            signature = signature,
            chainId = params.chainId,
            walletAddress = params.walletAddress,
            walletClientType = metadata?.walletClientType,
            connectorType = metadata?.connectorType
        )
    }
}
