package io.lanvira.wallet

import io.lanvira.appconfig.AppConfigRepository
import io.lanvira.auth.LanviraAuth
import io.lanvira.auth.internal.InternalAuthState
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.internal.embeddedEthereumWalletAccounts
import io.lanvira.auth.internal.embeddedSolanaWalletAccounts
import io.lanvira.auth.internal.primaryEthereumWalletAccountOrNull
import io.lanvira.auth.internal.primarySolanaWalletAccountOrNull
import io.lanvira.auth.internal.primaryWalletForEntropyInfo
import io.lanvira.auth.internal.toEntropyWalletDetails
import io.lanvira.breadcrumbs.BreadcrumbEmitter
import io.lanvira.breadcrumbs.WalletBridgeFailed
import io.lanvira.breadcrumbs.WalletCreateCompleted
import io.lanvira.breadcrumbs.WalletCreateFailed
import io.lanvira.breadcrumbs.WalletCreateStarted
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.creation.WalletCreatorFactory
import io.lanvira.wallet.ethereum.EthereumChain
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.rpc.WalletRpcExecutorFactory
import io.lanvira.wallet.solana.SendOptions
import io.lanvira.wallet.solana.SolanaCluster
import io.lanvira.wallet.solana.SolanaSignAndSendTransactionResponse
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse
import io.lanvira.wallet.webview.WebViewWalletConnector

import me.tatarka.inject.annotations.Inject

/**
 * Routes embedded wallet creation and signing for both chains through one authenticated session,
 * and reports each creation or bridge failure as a breadcrumb.
 */
@Inject
internal class RealEmbeddedWalletManager(
    private val lanviraLogger: LanviraLogger,
    private val internalAuthStateRepository: InternalAuthStateRepository,
    private val webViewWalletConnector: WebViewWalletConnector,
    private val rpcExecutorFactory: WalletRpcExecutorFactory,
    private val lazyLanviraAuth: Lazy<LanviraAuth>,
    private val appConfigRepository: AppConfigRepository,
    private val walletCreatorFactory: WalletCreatorFactory,
    private val embeddedWalletRepository: EmbeddedWalletRepository,
    private val breadcrumbEmitter: BreadcrumbEmitter,
) : EmbeddedWalletManager {

    // Lazy so that LanviraAuth is only resolved on first use.
    private val lanviraAuth: LanviraAuth by lazyLanviraAuth

    /**
     * Active Ethereum chain for JSON-RPC operations
     */
    private var currentChain: EthereumChain = EthereumChain.Mainnet

    /**
     * Emits a started breadcrumb, then exactly one of completed or failed, depending on the
     * outcome of the authenticated block.
     */
    override suspend fun createEthereumWallet(allowAdditional: Boolean): Result<String> {
        breadcrumbEmitter.emit(WalletCreateStarted(chainType = "ethereum"))
        val result = lanviraAuth.ensureAuthenticated { session ->
            val token = session.accessToken
            val accounts = session.user.linkedAccounts.embeddedEthereumWalletAccounts()
            // The count of existing embedded Ethereum wallets is the index of the next one. With
            // two existing wallets, this passes 2 as currentWalletCount.
            val nextIndex = accounts.size

            val result = when {
                // First embedded Ethereum wallet (no existing embedded Ethereum accounts)
                nextIndex == 0 -> {
                    // This is null when the user has no Solana wallet, so the creator receives a
                    // null address rather than a failure.
                    val solanaAccount = session.user.linkedAccounts.primarySolanaWalletAccountOrNull()
                    createPrimaryEthereumWallet(token, solanaAccount?.address)
                }

                // Additional wallet, only if allowed
                else -> {
                    val account = session.user.linkedAccounts.primaryWalletForEntropyInfo()
                        ?: return@ensureAuthenticated Result.failure(EmbeddedWalletException("Primary wallet for entropy is null"))
                    val details = account.toEntropyWalletDetails()
                    // allowAdditional is checked only on this branch, so the first wallet is
                    // created whatever its value.
                    createAdditionalEthereumWalletIfAllowed(allowAdditional, token, nextIndex, details)
                }
            }
            result
        }
        if (result.isSuccess) {
            breadcrumbEmitter.emit(WalletCreateCompleted(chainType = "ethereum"))
        }
        // getOrNull() can be null on success with Kotlin's Result<Unit?>;
        // exceptionOrNull() is null only for success and non-null for every failure.
        result.exceptionOrNull()?.let {
            // A null exception message falls back to toString(), so the reason is never null.
            breadcrumbEmitter.emit(WalletCreateFailed(chainType = "ethereum", error = it.message ?: it.toString()))
        }
        return result
    }

    /**
     * Create a Solana embedded wallet
     *
     * @param allowAdditional If true, allows creating an additional embedded wallet when user already has one
     * @return [Result] containing the wallet address if successful, or the failure
     */
    override suspend fun createSolanaWallet(allowAdditional: Boolean): Result<String> {
        breadcrumbEmitter.emit(WalletCreateStarted(chainType = "solana"))
        // Same flow as createEthereumWallet, with the chain roles swapped: embedded Solana
        // accounts give the index, and the primary Ethereum address seeds the first wallet.
        val result = lanviraAuth.ensureAuthenticated { session ->
            val token = session.accessToken
            val accounts = session.user.linkedAccounts.embeddedSolanaWalletAccounts()
            val nextIndex = accounts.size

            val result = when {
                // First embedded Solana wallet (no existing embedded Solana accounts)
                nextIndex == 0 -> {
                    val embeddedEthereumAccount = session.user.linkedAccounts.primaryEthereumWalletAccountOrNull()
                    createPrimarySolanaWallet(token, embeddedEthereumAccount?.address)
                }

                // Additional wallet, only if allowed
                else -> {
                    val account = session.user.linkedAccounts.primaryWalletForEntropyInfo()
                        ?: return@ensureAuthenticated Result.failure(EmbeddedWalletException("Primary wallet for entropy is null"))
                    val details = account.toEntropyWalletDetails()
                    createAdditionalSolanaWalletIfAllowed(allowAdditional, token, nextIndex, details)
                }
            }
            result
        }
        if (result.isSuccess) {
            breadcrumbEmitter.emit(WalletCreateCompleted(chainType = "solana"))
        }
        // getOrNull() can be null on success with Kotlin's Result<Unit?>;
        // exceptionOrNull() is null only for success and non-null for every failure.
        result.exceptionOrNull()?.let {
            breadcrumbEmitter.emit(WalletCreateFailed(chainType = "solana", error = it.message ?: it.toString()))
        }
        return result
    }

    /**
     * Create a primary Ethereum embedded wallet
     *
     * @param lanviraToken The Lanvira access token used for authenticated callback requests
     * @param primarySolanaWalletAddress The solana address if provided
     * @return [Result] containing the wallet address if successful
     */
    private suspend fun createPrimaryEthereumWallet(
        lanviraToken: String,
        primarySolanaWalletAddress: String?
    ): Result<String> {
        // The app config is loaded again for every creation. A load failure is passed through
        // unchanged, and no creator is built.
        val appConfig = appConfigRepository.loadAppConfig().getOrElse {
            return Result.failure(it)
        }

        // The creator is chosen from the embedded wallet config, so it can differ between calls if
        // the config changes.
        val walletCreator = walletCreatorFactory.create(appConfig.embeddedWalletConfig)
        return walletCreator.createEthereumWallet(lanviraToken, primarySolanaWalletAddress)
    }

    /**
     * Create a primary Solana embedded wallet
     *
     * @param accessToken The Lanvira access token used for authenticated callback requests
     * @param primaryEmbeddedEthereumWalletAddress The Ethereum address if provided
     * @return [Result] containing the wallet address if successful
     */
    private suspend fun createPrimarySolanaWallet(
        accessToken: String,
        primaryEmbeddedEthereumWalletAddress: String?
    ): Result<String> {
        val appConfig = appConfigRepository.loadAppConfig().getOrElse {
            return Result.failure(it)
        }

        val walletCreator = walletCreatorFactory.create(appConfig.embeddedWalletConfig)
        return walletCreator.createSolanaWallet(accessToken, primaryEmbeddedEthereumWalletAddress)
    }

    /**
     * Perform an Ethereum JSON-RPC request using the embedded wallet provider.
     */
    override suspend fun performJsonRpc(request: EthereumRpcRequest): Result<EthereumRpcResponse> =
        embeddedWalletRepository.handleJsonRpc(request, currentChain)

    /**
     * Switch the active Ethereum chain for JSON-RPC operations.
     */
    override fun switchChain(chain: EthereumChain) {
        // This affects only later performJsonRpc calls. ethereumRpc takes its target from the
        // wallet details and ignores this chain.
        currentChain = chain
        lanviraLogger.debug("Switched to chain → $chain")
    }

    /**
     * Create an additional Ethereum embedded wallet if allowed
     *
     * @param allowAdditional Whether additional wallets are allowed
     * @param bearerToken The bearer token for authorization
     * @param currentWalletCount Current number of embedded wallets
     * @param entropyWalletDetails The wallet details for entropy
     * @return [Result] containing the wallet address if successful
     */
    private suspend fun createAdditionalEthereumWalletIfAllowed(
        allowAdditional: Boolean,
        bearerToken: String,
        currentWalletCount: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails
    ): Result<String> {
        // The refusal is logged and returned as a failure, so the caller also reports it as
        // WalletCreateFailed.
        if (!allowAdditional) {
            val message = "User already has an embedded wallet. To create an additional wallet, set allowAdditional to true."
            lanviraLogger.error(message)
            return Result.failure(EmbeddedWalletException(message))
        }

        // Create an additional wallet
        return createAdditionalWallet(bearerToken, currentWalletCount, entropyWalletDetails)
    }

    /**
     * Same rule as the Ethereum variant: without allowAdditional, a user who already has an
     * embedded Solana wallet gets a failure.
     */
    private suspend fun createAdditionalSolanaWalletIfAllowed(
        allowAdditional: Boolean,
        bearerToken: String,
        currentWalletCount: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails
    ): Result<String> {
        if (!allowAdditional) {
            val message = "User already has an embedded wallet. To create an additional wallet, set allowAdditional to true."
            lanviraLogger.error(message)
            return Result.failure(EmbeddedWalletException(message))
        }

        // Create an additional wallet
        return createAdditionalSolanaWallet(bearerToken, currentWalletCount, entropyWalletDetails)
    }

    /**
     * Create an additional Ethereum embedded wallet for a user already having embedded wallets
     *
     * @param bearerToken The bearer token for authorization
     * @param currentWalletCount Current number of embedded wallets
     * @param entropyWalletDetails The wallet details for entropy
     * @return [Result] containing the wallet address if successful
     */
    private suspend fun createAdditionalWallet(
        bearerToken: String,
        currentWalletCount: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails
    ): Result<String> {
        val appConfig = appConfigRepository.loadAppConfig().getOrElse {
            return Result.failure(it)
        }

        val walletCreator = walletCreatorFactory.create(appConfig.embeddedWalletConfig)

        return walletCreator.createAdditionalEthereumWallet(bearerToken, currentWalletCount, entropyWalletDetails)
    }

    /**
     * Solana counterpart of createAdditionalWallet. It reloads the config and delegates with the
     * same count and entropy details.
     */
    private suspend fun createAdditionalSolanaWallet(
        bearerToken: String,
        currentWalletCount: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails
    ): Result<String> {
        val appConfig = appConfigRepository.loadAppConfig().getOrElse {
            return Result.failure(it)
        }

        val walletCreator = walletCreatorFactory.create(appConfig.embeddedWalletConfig)
        return walletCreator.createAdditionalSolanaWallet(bearerToken, currentWalletCount, entropyWalletDetails)
    }

    override suspend fun ethereumRpc(
        embeddedWalletDetails: EmbeddedWalletDetails,
        request: EthereumRpcRequest
    ): Result<EthereumRpcResponse> {
        // The executor is built before the session refresh, so it is created even when the refresh
        // then fails.
        val executor = rpcExecutorFactory.create(embeddedWalletDetails)
        // The session is refreshed if needed before every call, so the executor always gets the
        // current access token. A refresh failure is returned without calling the executor.
        val result = lanviraAuth.refreshSessionIfNeeded()
            .map { it.accessToken }
            .fold(
                onSuccess = { token -> executor.performEthRpc(request, embeddedWalletDetails, token) },
                onFailure = { Result.failure(it) },
            )
        // Only failures are reported. A successful bridge call emits no breadcrumb.
        result.exceptionOrNull()?.let {
            breadcrumbEmitter.emit(WalletBridgeFailed(operation = "ethereumRpc", errorMessage = it.message ?: it.toString()))
        }
        return result
    }

    override suspend fun solanaSignMessageRpc(
        embeddedWalletDetails: EmbeddedWalletDetails,
        message: ByteArray,
    ): Result<SolanaSignMessageResponse> {
        val executor = rpcExecutorFactory.create(embeddedWalletDetails)
        // Same refresh-then-execute sequence as ethereumRpc, with the message bytes passed through
        // unchanged.
        val result = lanviraAuth.refreshSessionIfNeeded()
            .map { it.accessToken }
            .fold(
                onSuccess = { token -> executor.performSolanaSignMessageRpc(message, embeddedWalletDetails, token) },
                onFailure = { Result.failure(it) },
            )
        result.exceptionOrNull()?.let {
            breadcrumbEmitter.emit(WalletBridgeFailed(operation = "solanaSignMessageRpc", errorMessage = it.message ?: it.toString()))
        }
        return result
    }

    override suspend fun solanaSignTransactionRpc(
        embeddedWalletDetails: EmbeddedWalletDetails,
        transaction: ByteArray,
    ): Result<SolanaSignTransactionResponse> {
        val executor = rpcExecutorFactory.create(embeddedWalletDetails)
        // Same refresh-then-execute sequence as ethereumRpc. The transaction is only signed here,
        // not sent.
        val result = lanviraAuth.refreshSessionIfNeeded()
            .map { it.accessToken }
            .fold(
                onSuccess = { token -> executor.performSolanaSignTransactionRpc(transaction, embeddedWalletDetails, token) },
                onFailure = { Result.failure(it) },
            )
        result.exceptionOrNull()?.let {
            breadcrumbEmitter.emit(WalletBridgeFailed(operation = "solanaSignTransactionRpc", errorMessage = it.message ?: it.toString()))
        }
        return result
    }

    override suspend fun solanaSignAndSendTransactionRpc(
        embeddedWalletDetails: EmbeddedWalletDetails,
        transaction: ByteArray,
        cluster: SolanaCluster,
        rpcUrl: String,
        sendOptions: SendOptions,
    ): Result<SolanaSignAndSendTransactionResponse> {
        val executor = rpcExecutorFactory.create(embeddedWalletDetails)
        // Same refresh-then-execute sequence as ethereumRpc. The cluster, rpcUrl and sendOptions
        // are forwarded to the executor as given.
        val result = lanviraAuth.refreshSessionIfNeeded()
            .map { it.accessToken }
            .fold(
                onSuccess = { token -> executor.performSolanaSignAndSendTransactionRpc(transaction, cluster, embeddedWalletDetails, token, rpcUrl, sendOptions) },
                onFailure = { Result.failure(it) },
            )
        result.exceptionOrNull()?.let {
            breadcrumbEmitter.emit(
                WalletBridgeFailed(
                    operation = "solanaSignAndSendTransactionRpc",
                    errorMessage = it.message ?: it.toString(),
                ),
            )
        }
        return result
    }

    override fun connectWalletIfNeeded() {
        // The auth state is read once. When the user is not Authenticated, this does nothing and
        // does not wait for a later login.
        if (internalAuthStateRepository.internalAuthState.value is InternalAuthState.Authenticated) {
            webViewWalletConnector.connectPrimaryEmbeddedWalletInBackgroundIfNeeded()
        }
    }
}
