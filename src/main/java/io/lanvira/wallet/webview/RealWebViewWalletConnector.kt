/*
 * Connects on-device embedded wallets through a webview handler and caches each wallet's
 * connection state by address, so repeat requests return the stored entropy id. The public entry
 * points read the current auth state and choose a wallet, then pass it to attemptConnectWallet.
 * That method rejects wallets not on the OnDevice stack and returns early on a cached Connected
 * state; otherwise connectWallet makes the webview call while holding a mutex. If the webview
 * reports the wallet is not on the device, one recovery call is made and the connect is retried
 * once. Auth state emissions clear the cache under the same mutex.
 */
package io.lanvira.wallet.webview

import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.internal.InternalAuthState
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.internal.InternalLinkedAccount
import io.lanvira.auth.internal.primaryWalletForEntropyInfo
import io.lanvira.auth.internal.lanviraStack
import io.lanvira.auth.internal.toEmbeddedWalletDetails
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.LanviraStack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.tatarka.inject.annotations.Inject
import java.util.concurrent.ConcurrentHashMap

@Inject
internal class RealWebViewWalletConnector(
    private val webViewHandler: WebViewHandler,
    private val lanviraLogger: LanviraLogger,
    private val internalAuthStateRepository: InternalAuthStateRepository,
) : WebViewWalletConnector {
    /**
     * SupervisorJob keeps a failing launched coroutine, such as a background connect, from
     * cancelling the scope and with it the auth subscription.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * An entry is written only after a successful connect, so a missing entry means the wallet is
     * treated as not connected.
     */
    private val embeddedWalletStates = ConcurrentHashMap<String, MutableStateFlow<EmbeddedWalletState>>()
    /**
     * Mutex is not reentrant, so code already holding it must call the three-argument
     * connectWallet directly rather than the locking overload.
     */
    private val connectWalletMutex = Mutex()

    init {
        // Collecting a StateFlow delivers its current value first, so the cache is also cleared
        // once just after construction.
        subscribeToAuthStateUpdates()
    }

    override suspend fun requiresConnection(): Boolean {
        return when (val authState = internalAuthStateRepository.internalAuthState.value) {
            is InternalAuthState.Authenticated -> {
                // Only checks that a primary wallet exists for an authenticated user; it does not
                // look at whether that wallet is already connected.
                authState.session.user.linkedAccounts.primaryWalletForEntropyInfo() != null
            }
            else -> false
        }
    }

    override suspend fun awaitImportedWalletConnect(wallet: InternalLinkedAccount.EmbeddedWalletAccount): Result<AuthenticatedAndConnectedState> {
        // getOrElse returns from the whole function, passing the unauthenticated failure through
        // unchanged.
        val session = ensureAuthenticated().getOrElse { return Result.failure(it) }
        return attemptConnectWallet(session, wallet)
            .map {
                // The access token comes from the session read before connecting, so it is the
                // token in effect when the call started.
                AuthenticatedAndConnectedState(
                    accessToken = session.accessToken,
                    entropyId = it
                )
            }
    }

    override suspend fun awaitPrimaryEmbeddedWalletConnected(): Result<AuthenticatedAndConnectedState> {
        val session = ensureAuthenticated().getOrElse { return Result.failure(it) }
        // Fails with an exception when the user has no wallet suitable for entropy info.
        val primaryWallet = session.user.linkedAccounts.primaryWalletForEntropyInfo()
            ?: return Result.failure(EmbeddedWalletException("User doesn't have an embedded wallet."))

        return attemptConnectWallet(session, primaryWallet)
            .map {
                AuthenticatedAndConnectedState(
                    accessToken = session.accessToken,
                    entropyId = it
                )
            }
    }

    /**
     * Fire-and-forget: the Result is dropped, so failures surface only through the logger.
     */
    override fun connectPrimaryEmbeddedWalletInBackgroundIfNeeded() {
        scope.launch {
            val authState = internalAuthStateRepository.internalAuthState.value
            if (authState is InternalAuthState.Authenticated) {
                val primaryWallet = authState.session.user.linkedAccounts.primaryWalletForEntropyInfo()
                if (primaryWallet != null) {
                    attemptConnectWallet(authState.session, primaryWallet)
                }
            }
        }
    }

    private fun ensureAuthenticated(): Result<InternalAuthSession> {
        return when (val authState = internalAuthStateRepository.internalAuthState.value) {
            is InternalAuthState.Authenticated -> Result.success(authState.session)
            else -> Result.failure(EmbeddedWalletException("User is not authenticated."))
        }
    }

    private suspend fun attemptConnectWallet(
        session: InternalAuthSession,
        wallet: InternalLinkedAccount.EmbeddedWalletAccount
    ): Result<String> {
        // Only OnDevice stack wallets go through the webview; any other stack returns a failure
        // rather than success.
        if (wallet.lanviraStack != LanviraStack.OnDevice) {
            lanviraLogger.internal("This wallet type does not need to be connected via webview.")
            return Result.failure(EmbeddedWalletException("Wallet type does not need to be connected via webview."))
        }

        // If already connected, just return the entropyId
        val existingState = embeddedWalletStates[wallet.address]?.value
        // Lock-free fast path that reads the cache without taking the mutex.
        if (existingState is EmbeddedWalletState.Connected) {
            lanviraLogger.debug("Wallet already connected.")
            return Result.success(existingState.entropyId)
        }

        // Wallet exists but is not connected, proceed with connecting this.
        lanviraLogger.debug("Wallet exists and is not connected, attempting to connect.")
        return connectWallet(session.accessToken, wallet)
    }

    private suspend fun connectWallet(
        accessToken: String,
        embeddedWallet: InternalLinkedAccount.EmbeddedWalletAccount
    ): Result<String> {
        val currentState = embeddedWalletStates[embeddedWallet.address]?.value
        // Repeats the cache check so an already connected wallet returns without waiting on the
        // mutex.
        if (currentState is EmbeddedWalletState.Connected) {
            lanviraLogger.info("Wallet already connected, no op.")
            return Result.success(currentState.entropyId)
        }

        // We guard the connect wallet call with a mutex so that if multiple things try and call this connect wallet method, only one can execute at a time
        return connectWalletMutex.withLock {
            // withRecoveryAttempt is true only on this outer call, which allows at most one
            // recovery per locked attempt.
            connectWallet(accessToken, embeddedWallet, withRecoveryAttempt = true)
        }
    }

    private suspend fun connectWallet(
        accessToken: String,
        embeddedWallet: InternalLinkedAccount.EmbeddedWalletAccount,
        withRecoveryAttempt: Boolean
    ): Result<String> {
        // We do a sanity check in case this method was previously put on the lock and we can no-op.
        val currentState = embeddedWalletStates[embeddedWallet.address]?.value
        if (currentState is EmbeddedWalletState.Connected) {
            lanviraLogger.info("Wallet already connected, no op.")
            return Result.success(currentState.entropyId)
        }

        // Runs while the mutex is held, so concurrent callers queue and usually find Connected in
        // the check above once the first caller finishes.
        return when (val result = webViewHandler.connectWallet(accessToken, embeddedWallet.toEmbeddedWalletDetails(embeddedWallet))) {
            is IFrameResponse.Success -> {
                // We get this success if everything works out!
                lanviraLogger.info("Wallet '${embeddedWallet.address}' connected!")
                // Casts the success payload to the connect response type; a different payload type
                // would throw here.
                val data = result.value as LanviraIFrameSuccessResponse.ConnectWalletResponse
                val entropyId = data.data.entropyId
                // getOrPut creates the flow when absent, and the value is then immediately set to
                // Connected with the new entropy id.
                embeddedWalletStates.getOrPut(embeddedWallet.address) { MutableStateFlow(EmbeddedWalletState.Disconnected) }.value =
                    EmbeddedWalletState.Connected(entropyId)
                Result.success(entropyId)
            }
            is IFrameResponse.Error -> {
                // Recovery is tried only on the first pass; a second "wallet_not_on_device" after
                // recovery falls to the failure branch, so there is no loop.
                if (result.type == "wallet_not_on_device" && withRecoveryAttempt) {
                    // wallet needs to be recovered onto the device before we can connect it.
                    lanviraLogger.info("Wallet needs recovery. Attempting to recover.")
                    recoverWalletThenTryConnecting(accessToken, embeddedWallet)
                } else {
                    lanviraLogger.error("Error connecting wallet: ${result.message}")
                    Result.failure(EmbeddedWalletException(result.message))
                }
            }
        }
    }

    /**
     * Listens for auth state updates and clears embedded wallet states when changes happen!
     */
    private fun subscribeToAuthStateUpdates() {
        scope.launch {
            internalAuthStateRepository.internalAuthState
                .collectLatest {
                    // Taking the lock makes the clear wait for an in-flight connect; if a newer
                    // auth state arrives first, collectLatest cancels this waiting clear and the
                    // newer emission clears instead.
                    connectWalletMutex.withLock { embeddedWalletStates.clear() }
                }
        }
    }

    /**
     * Runs inside connectWallet's locked section, so recovery and the retry happen without
     * releasing the mutex.
     */
    private suspend fun recoverWalletThenTryConnecting(
        accessToken: String,
        primaryEmbeddedWallet: InternalLinkedAccount.EmbeddedWalletAccount
    ): Result<String> {
        return when (
            val result =
                webViewHandler.recoverWallet(accessToken, primaryEmbeddedWallet.toEmbeddedWalletDetails(primaryEmbeddedWallet))
        ) {
            is IFrameResponse.Success -> {
                lanviraLogger.info("Successfully recovered wallet. Attempting to connect wallet now.")
                // Passes false so a failed retry cannot trigger another recovery.
                connectWallet(accessToken, primaryEmbeddedWallet, withRecoveryAttempt = false)
            }
            is IFrameResponse.Error -> {
                // A recovery failure ends the attempt; the cache is left without a Connected
                // entry.
                lanviraLogger.error("Error recovering wallet: ${result.message}")
                Result.failure(EmbeddedWalletException(result.message))
            }
        }
    }
}
