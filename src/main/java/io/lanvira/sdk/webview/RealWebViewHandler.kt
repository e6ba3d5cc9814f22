package io.lanvira.sdk.webview

import android.content.Context
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import io.lanvira.analytics.ClientAnalyticsIdRepository
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.lanviraPromptForMfaErrorCodes
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.network.lanviraHostOverride
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.migration.DelegateWalletsRequestData
import io.lanvira.wallet.rpc.EthereumRpcRequestBody
import io.lanvira.wallet.rpc.SolanaSignMessageParams
import io.lanvira.wallet.rpc.SolanaSignMessageRequest
import io.lanvira.wallet.rpc.SolanaSignTransactionParams
import io.lanvira.wallet.rpc.SolanaSignTransactionRequest
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse
import io.lanvira.wallet.webview.ClearMfaRequestData
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.MfaSetTokenRequestData
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.ClearMfaResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.ConnectWalletResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.CreateEthereumWalletResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.CreateSolanaWalletResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.DelegateWalletsResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.IFrameReadyResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.RecoverWalletResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.SetMfaTokenResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.UserSignerSignResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.WalletRpcResponse
import io.lanvira.wallet.webview.SolanaSignMessageResponseData
import io.lanvira.wallet.webview.SolanaSignTransactionResponseData
import io.lanvira.wallet.webview.UserSignerSignRequestData
import io.lanvira.wallet.webview.WebViewHandler
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class RealWebViewHandler(
    private val context: Context,
    lanviraEnvironment: LanviraEnvironment,
    private val appId: String,
    private val appClientId: String,
    logLevel: LanviraLogLevel,
    private val networkStateManager: NetworkStateManager
) : WebViewHandler {
    /**
     * The lanvira.host setting, which also points the API elsewhere, wins. Otherwise Staging uses
     * its own host and every other environment the default host.
     */
    private val baseUrl: String = lanviraHostOverride()
        ?: if (lanviraEnvironment == LanviraEnvironment.Staging) "https://auth.staging.wallet.example" else "https://auth.wallet.example"
    /**
     * SupervisorJob keeps one failed launched coroutine from cancelling the network subscription
     * or the other message handlers.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val webViewState = WebViewState()
    private val pingReadyMutex = Mutex()

    /**
     * Written on the main thread and read from IO coroutines, so writes must be visible across
     * threads.
     */
    @Volatile
    private var webView: WebView? = null

    /*
      WebView coordination / internals
    */
    // Maps each request ID to the channel that receives its response
    private val requestToStringResponseChannelMap =
        ConcurrentHashMap<String, Channel<String>>()
    private val internalAppIds = listOf("<INTERNAL_APP_ID>")
    /**
     * Any level other than NONE turns on all info and error logs.
     */
    private val printLogs: Boolean = logLevel != LanviraLogLevel.NONE
    /**
     * This gates WebView debugging and the "(Internal)" debug logs.
     */
    private val isInternalAppId = appId in internalAppIds

    private val json = Json {
        // Null fields are left out of encoded requests, and missing nullable fields decode as
        // null.
        explicitNulls = false
        // Extra fields sent by the iframe do not fail decoding.
        ignoreUnknownKeys = true
    }

    internal var lazyClientAnalyticsIdRepository: Lazy<ClientAnalyticsIdRepository>? = null
    internal var lazyMfaManager: Lazy<MfaManager>? = null

    /**
     * Lazy reference to InternalAuthManager for MFA token syncing
     */
    internal var lazyInternalAuthManager: Lazy<InternalAuthManager>? = null

    init {
        if (isInternalAppId) {
            // This setting is static and applies to every WebView in the process, not just this
            // one.
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // The subscription lives on the handler's scope for the handler's whole lifetime.
        subscribeToNetworkUpdates()
    }

    private fun buildWebViewUrl(clientAnalyticsId: String) = "$baseUrl/apps/$appId/embedded-wallets?caid=$clientAnalyticsId&client_id=$appClientId"

    /**
     * Whether the WebView has been initialized.
     */
    override val isWebViewInitialized: Boolean
        get() = webView != null

    /**
     * Creates and configures the webView.
     */
    private fun getWebView(): WebView {
        webView?.let { return it }

        val newWebView = createAndConfigureWebView()
        // The field is assigned before the URL load is launched, so callers arriving in between
        // get this instance instead of creating a second one.
        this.webView = newWebView

        // Load url on background thread to not block calling thread
        scope.launch {
            // The analytics ID is read on the IO scope; only loadUrl itself switches to the main
            // thread.
            loadWebViewUrl(newWebView)
        }

        return newWebView
    }

    /**
     * Loads the webView's url with client analytics id query param.
     */
    private suspend fun loadWebViewUrl(webView: WebView) {
        // Load persisted analytics ID if it's there to sustain analytics
        // continuity, otherwise fall back on an empty string
        val clientAnalyticsId = lazyClientAnalyticsIdRepository?.value?.loadClientAnalyticsId() ?: ""
        val webViewUrl = buildWebViewUrl(clientAnalyticsId = clientAnalyticsId)

        // Call on main thread because webView must be touched from the UI thread
        withContext(Dispatchers.Main) {
            webView.loadUrl(webViewUrl)
        }
    }

    /**
     * Ensures that the WebView is loaded.
     * This can be called proactively during app initialization to optimize performance.
     */
    override suspend fun ensureWebViewLoaded() {
        if (webView != null) return

        // Offline, no WebView is created. The next request calls this again through awaitReady.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            printInternalLog("No network, not loading webview until network is restored.")
            return
        }

        // Ensure that the webview is initialized on the main thread
        withContext(Dispatchers.Main.immediate) {
            getWebView()
        }
    }

    /**
     * Listens for network restored events, and reloads the WebView if one was created.
     */
    private fun subscribeToNetworkUpdates() {
        scope.launch {
            // collectLatest cancels a reload that is still running when another restore event
            // arrives.
            networkStateManager.observeNetworkRestored().collectLatest {
                val currentWebView = webView
                if (currentWebView == null) {
                    printInternalLog("Network restored but webview not yet needed, skipping reload.")
                    return@collectLatest
                }
                printLog("Network restored, resetting webview.")
                // Cleared before replacement so requests wait for the new page to answer a ping.
                webViewState.setReady(false)
                // WebView creation runs on the main thread; immediate skips redispatch when already there.
                val newWebView = withContext(Dispatchers.Main.immediate) {
                    createAndConfigureWebView().also {
                        webView = it
                        currentWebView.destroy()
                    }
                }
                loadWebViewUrl(newWebView)
            }
        }
    }

    /**
     * Creates and configures a WebView, and attaches event handlers.
     */
    private fun createAndConfigureWebView(): WebView {
        return WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true

            val javascriptInterface = LanviraJavascriptInterface(
                onWebViewMessageReceived = { message ->
                    onWebViewMessageReceived(message)
                }
            )
            // The object is exposed to page JavaScript as window.AndroidProxy, so the page must
            // post its messages through that name.
            addJavascriptInterface(javascriptInterface, JS_INTERFACE_NAME)

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    printLog("Page finished loading: $url")

                    // Sets window.LANVIRA_NATIVE_ANDROID for the page that just loaded, ahead of the
                    // readiness pings.
                    this@apply.evaluateJavascript(scriptSource, null)

                    // onPageFinished runs after every page load, so each load injects the flag and
                    // starts a readiness check.
                    awaitReadyInBackground()
                }
            }
        }
    }

    /**
     * Runs awaitReady() in the background.
     */
    private fun awaitReadyInBackground() {
        printLog("Preemptively checking webview ready state")

        // Offline, no check is launched; the page reloaded once the network is restored starts
        // one.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            printLog("No network, cancelling webview ready state check.")
            return
        }

        scope.launch {
            awaitReady()
        }
    }

    /**
     * Pings the WebView to ensure that it's ready.
     * The ready check will be retried until the webview is ready or until the timeout is reached.
     */
    private suspend fun awaitReady(): Result<Unit> {
        // This loads the WebView first, unless the device is offline, so there is something to
        // ping.
        ensureWebViewLoaded()

        // Page-finished and network-restored events can both call this. The mutex keeps them from
        // running ping loops in parallel, and the later caller sees isReady already set.
        pingReadyMutex.withLock {
            if (webViewState.isReady)
                return Result.success(Unit)

            return pingReadyUntilSuccessfulOrTimedOut()
                .also { result ->
                    result.onSuccess { printLog("Webview is ready.") }
                    result.onFailure { throwable ->
                        printLog("Webview ready check failed: ${throwable.message}")
                    }
                }
        }
    }

    /**
     * Pings the WebView to ensure that it's ready.
     * The ready check will be retried until the webview is ready or until the timeout is reached.
     */
    @Suppress("SameParameterValue")
    private suspend fun pingReadyUntilSuccessfulOrTimedOut(timeout: Duration = 15.seconds): Result<Unit> {
        try {
            return withTimeout(timeout = timeout) {
                // Each pass waits at most 150 ms for a reply, so a WebView that never answers gets
                // about 100 pings before the 15 s timeout (15 s / 150 ms).
                while (!webViewState.isReady) {
                    val response = pingReady()

                    if (response is IFrameResponse.Success) {
                        // This is the only place isReady is set, and it is set only while
                        // pingReadyMutex is held. Later awaitReady calls return without pinging.
                        webViewState.setReady(true)
                        return@withTimeout Result.success(Unit)
                    }

                    // Exit iteration if the coroutine is cancelled
                    // (because the timeout is reached)
                    if (!isActive) {
                        printInternalLog("Coroutine cancelled -- breaking from ping ready loop.")
                        break
                    }
                }

                // This is reached only when the loop breaks because the coroutine is no longer
                // active.
                return@withTimeout Result.failure(EmbeddedWalletException("Unexpected error while pinging ready."))
            }
        } catch (e: CancellationException) {
            printLog("Ping ready cancelled with exception: ${e.message}")
            return Result.failure(e)
        }
    }

    /**
     * Pings the WebView to check if it's ready to receive requests.
     * This will fail if there's no network connectivity.
     */
    private suspend fun pingReady(): IFrameResponse<IFrameReadyResponse> {
        // The ID is a lowercase UUID, and the reply must echo it exactly to be routed back. The
        // null payload is left out of the JSON because explicitNulls is false.
        val request = LanviraIFrameRequest<Unit?>(
            UUID.randomUUID().toString().lowercase(),
            LanviraEventType.Ready,
            null
        )
        // Each ping is kept short because the loop in pingReadyUntilSuccessfulOrTimedOut retries
        // until its own timeout.
        val timeout = 150.milliseconds

        return performRequest(request, timeout)
    }

    // ==================== Request Methods ====================

    /**
     * Creates an Ethereum wallet for the authenticated user.
     *
     * @param accessToken The access token for the user.
     * @param existingSolanaWalletAddress The address of an existing Solana wallet of the user, if any.
     */
    override suspend fun createEthereumWallet(
        accessToken: String,
        existingSolanaWalletAddress: String?
    ): IFrameResponse<CreateEthereumWalletResponse> {
        val request = LanviraIFrameRequest(
            UUID.randomUUID().toString().lowercase(),
            LanviraEventType.CreateEthereumWallet,
            CreateEthereumWalletRequestData(accessToken, existingSolanaWalletAddress)
        )
        // Wallet creation, user-signer signing and delegation allow 60 s. Connect, recover,
        // Ethereum RPC and the MFA calls use the 30 s default.
        return performRequest(request, 60.seconds)
    }

    /**
     * Creates an additional wallet for the authenticated user.
     *
     * @param accessToken The access token for the user.
     * @param chainType The type of the chain for the wallet (e.g. ethereum).
     * @param entropyId The identifier from the wallet entropy.
     * @param entropyIdVerifier The identifier that verifies the entropyId.
     * @param hdWalletIndex The index of the wallet to create.
     */
    override suspend fun createAdditionalWallet(
        accessToken: String,
        chainType: String,
        entropyId: String,
        entropyIdVerifier: String,
        hdWalletIndex: Int
    ): IFrameResponse<CreateAdditionalWalletResponse> {
        val request = LanviraIFrameRequest(
            UUID.randomUUID().toString().lowercase(),
            LanviraEventType.CreateAdditional,
            CreateAdditionalWalletRequestData(
                accessToken,
                chainType,
                entropyId,
                entropyIdVerifier,
                hdWalletIndex
            )
        )
        return performRequest(request, 60.seconds)
    }

    /**
     * Creates a Solana wallet for the authenticated user.
     *
     * @param accessToken The access token for the user.
     * @param existingEthereumWalletAddress The address of an existing Ethereum wallet of the user, if any.
     */
    override suspend fun createSolanaWallet(
        accessToken: String,
        existingEthereumWalletAddress: String?
    ): IFrameResponse<CreateSolanaWalletResponse> {
        val request = LanviraIFrameRequest(
            UUID.randomUUID().toString().lowercase(),
            LanviraEventType.CreateSolanaWallet,
            CreateSolanaWalletRequestData(accessToken, existingEthereumWalletAddress)
        )
        return performRequest(request, 60.seconds)
    }

    /**
     * Connects to the embedded wallet of the authenticated user.
     *
     * @param accessToken The access token for the user.
     * @param embeddedWalletDetails The details of the embedded wallet.
     */
    override suspend fun connectWallet(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails
    ): IFrameResponse<ConnectWalletResponse> {
        val request = LanviraIFrameRequest(
            UUID.randomUUID().toString().lowercase(),
            LanviraEventType.Connect,
            ConnectWalletRequestData(accessToken, embeddedWalletDetails)
        )
        printLog("Attempting to connect to wallet")
        return performRequest(request)
    }

    /**
     * Recovers a wallet for the authenticated user.
     *
     * @param accessToken The access token for the user.
     * @param embeddedWalletDetails The details of the embedded wallet.
     */
    override suspend fun recoverWallet(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails
    ): IFrameResponse<RecoverWalletResponse> {
        val request = LanviraIFrameRequest(
            UUID.randomUUID().toString().lowercase(),
            LanviraEventType.Recover,
            RecoverWalletRequestData(
                accessToken,
                embeddedWalletDetails.entropyWalletDetails.entropyId,
                embeddedWalletDetails.entropyWalletDetails.entropyIdVerifier
            )
        )
        printLog("Attempting to recover wallet")
        return performRequest(request)
    }

    /**
     * Sends an Ethereum RPC request to the WebView.
     *
     * @param embeddedWalletDetails The details of the embedded wallet.
     * @param accessToken The access token for the user.
     * @param request The RPC request to send.
     */
    override suspend fun ethereumRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        request: EthereumRpcRequest
    ): IFrameResponse<WalletRpcResponse<String>> {
        val iFrameRequest = LanviraIFrameRequest(
            UUID.randomUUID().toString().lowercase(),
            LanviraEventType.Rpc,
            RpcRequestData(
                accessToken,
                embeddedWalletDetails,
                EthereumRpcRequestBody(request.method, request.params)
            )
        )
        return performRequest(iFrameRequest)
    }

    /**
     * Sends a Solana message signing RPC request to the WebView.
     *
     * @param accessToken The access token for the user.
     * @param embeddedWalletDetails The details of the embedded wallet.
     * @param message The message to sign.
     */
    override suspend fun solanaSignMessageRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        message: ByteArray
    ): Result<SolanaSignMessageResponse> {
        val request = LanviraIFrameRequest(
            UUID.randomUUID().toString().lowercase(),
            LanviraEventType.Rpc,
            RpcRequestData(
                accessToken,
                embeddedWalletDetails,
                SolanaSignMessageRequest(
                    params = SolanaSignMessageParams(message)
                )
            )
        )
        val response: IFrameResponse<WalletRpcResponse<SolanaSignMessageResponseData>> =
            performRequest(request, 30.seconds)
        return when (response) {
            is IFrameResponse.Success -> {
                // The signature sits under two nested data levels of the RPC response.
                val signature = response.value.data.response.data.signature
                Result.success(SolanaSignMessageResponse(signature = signature))
            }
            is IFrameResponse.Error -> {
                // Only the message is kept; the error type is dropped from the failed Result.
                Result.failure(EmbeddedWalletException(response.message))
            }
        }
    }

    /**
     * Sends a Solana transaction signing RPC request to the WebView.
     *
     * @param accessToken The access token for the user.
     * @param embeddedWalletDetails The details of the embedded wallet.
     * @param transaction The transaction to sign.
     */
    override suspend fun solanaSignTransactionRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        transaction: ByteArray
    ): Result<SolanaSignTransactionResponse> {
        val request = LanviraIFrameRequest(
            UUID.randomUUID().toString().lowercase(),
            LanviraEventType.Rpc,
            RpcRequestData(
                accessToken,
                embeddedWalletDetails,
                SolanaSignTransactionRequest(
                    params = SolanaSignTransactionParams(transaction)
                )
            )
        )
        val response: IFrameResponse<WalletRpcResponse<SolanaSignTransactionResponseData>> =
            performRequest(request, 30.seconds)
        return when (response) {
            is IFrameResponse.Success -> {
                val signedTransaction = response.value.data.response.data.signedTransaction
                Result.success(
                    SolanaSignTransactionResponse(
                        signedTransaction = signedTransaction
                    )
                )
            }
            is IFrameResponse.Error -> {
                // As with message signing, only the error message reaches the failed Result.
                Result.failure(EmbeddedWalletException(response.message))
            }
        }
    }

    /**
     * Sends a request to sign a message with a user signer to the WebView.
     * @param accessToken The access token for the user.
     * @param message The message to sign.
     */
    override suspend fun signWithUserSigner(
        accessToken: String,
        message: ByteArray
    ): IFrameResponse<UserSignerSignResponse> {
        val request = LanviraIFrameRequest(
            UUID.randomUUID().toString().lowercase(),
            LanviraEventType.UserSign,
            UserSignerSignRequestData(accessToken, message)
        )
        return performRequest(request, 60.seconds)
    }

    /**
     * Sets the MFA token in the iFrame.
     *
     * @param data The request data to send to the webview
     */
    override suspend fun setMfaToken(data: MfaSetTokenRequestData): IFrameResponse<SetMfaTokenResponse> {
        val request = LanviraIFrameRequest(
            UUID.randomUUID().toString().lowercase(),
            LanviraEventType.SetMfaToken,
            data
        )
        return performRequest(request)
    }

    /**
     * Sends a request to clear the MFA token in the webview.
     *
     * @param data The request data to send to the webview
     */
    override suspend fun clearMfa(data: ClearMfaRequestData): IFrameResponse<ClearMfaResponse> {
        val request = LanviraIFrameRequest(
            UUID.randomUUID().toString().lowercase(),
            LanviraEventType.ClearMfa,
            data
        )
        return performRequest(request)
    }

    /**
     * Syncs the MFA token from InternalAuthManager to the iFrame.
     *
     * @param mfaToken The MFA token to sync, or null to sync a placeholder token when the user has MFA methods
     */
    suspend fun syncMfaTokenToIframe(mfaToken: String?) {
        try {
            printInternalLog("Attempting to sync MFA token to iFrame")
            // Returns without syncing when the auth manager is not set or there is no
            // authenticated session.
            val session = lazyInternalAuthManager?.value?.authenticatedOrDefault(
                onAuthenticated = { it },
                default = { null }
            ) ?: return

            // Without a token, only sync if the user has MFA methods
            val hasMfaMethods = session.user.mfaMethods.isNotEmpty()
            // With no token, a fixed placeholder is sent, but only for users who have at least one
            // MFA method.
            if (mfaToken == null && !hasMfaMethods) return

            setMfaToken(
                MfaSetTokenRequestData(
                    session.accessToken,
                    mfaToken ?: "stub-mfa-token"
                )
            )
            printInternalLog("Successfully synced MFA token to iFrame")
        } catch (e: Exception) {
            // Failures are logged and not rethrown, so callers never see a sync error.
            printErrorLog("Failed to sync MFA token to iframe: ${e.message}")
        }
    }

    /**
     * Sends a request to delegate wallets to the WebView.
     */
    override suspend fun delegateWallets(
        accessToken: String,
        rootWalletDetails: EmbeddedWalletDetails,
        delegatedWalletsDetails: List<EmbeddedWalletDetails>
    ): IFrameResponse<DelegateWalletsResponse> {
        val request = LanviraIFrameRequest(
            UUID.randomUUID().toString().lowercase(),
            LanviraEventType.DelegateWallets,
            DelegateWalletsRequestData(
                accessToken,
                rootWalletDetails.toRootWalletForDelegation(),
                delegatedWalletsDetails.map { it.toDelegatedWallet() }
            )
        )
        return performRequest(request, 60.seconds)
    }

    /**
     * Generic method to perform a WebView request with MFA handling
     */
    private suspend inline fun <reified T, reified R : LanviraIFrameSuccessResponse> performRequest(
        request: LanviraIFrameRequest<T>,
        timeout: Duration = 30.seconds
    ): IFrameResponse<R> {
        // When offline, the call returns device_not_connected before serializing the request or
        // touching the WebView.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return IFrameResponse.Error(
                type = "device_not_connected",
                message = "The device is not connected to the internet."
            )
        }

        // Defensive check
        val mfaManager = lazyMfaManager?.value
        // A missing MFA manager turns every request into an error response instead of sending it.
        if (mfaManager == null) {
            printErrorLog("MFA manager not available for ${request.event} request")
            return IFrameResponse.Error(
                type = "mfa_manager_not_available",
                message = "MFA manager is not initialized. This should never happen."
            )
        }

        // The network and MFA-manager checks run once, outside the block handed to
        // withMfaHandling; the ready wait and token sync run again on an MFA retry. Only responses
        // whose type is in lanviraPromptForMfaErrorCodes count as MFA errors.
        return mfaManager.withMfaHandling(
            { mfaToken ->
                // A Ready request is itself the readiness check; every other event waits for the
                // page first, and any failure of that wait is reported as a ready timeout.
                if (request.event != LanviraEventType.Ready && awaitReady().isFailure) {
                    printErrorLog("Webview ready state failure while performing ${request.event} request.")
                    return@withMfaHandling IFrameResponse.Error(
                        type = "ready_request_timed_out",
                        message = "The lanvira ready request timed out."
                    )
                }
                val serializedRequest = stringData(request)
                if (serializedRequest == null) {
                    IFrameResponse.Error(
                        type = "request_not_serializable",
                        message = "The iFrame request couldn't be serialized"
                    )
                } else {
                    // The page gets the current MFA token before the request, except with the
                    // events that set or clear it and with Ready.
                    if (request.event != LanviraEventType.SetMfaToken &&
                        request.event != LanviraEventType.ClearMfa &&
                        request.event != LanviraEventType.Ready
                    ) {
                        syncMfaTokenToIframe(mfaToken)
                    }
                    // The timeout covers both the script call and the wait for the reply. A null
                    // result from withTimeoutOrNull becomes request_timed_out.
                    withTimeoutOrNull(timeout) {
                        sendRequestToWebView<R>(request.id, serializedRequest)
                    } ?: IFrameResponse.Error(
                        type = "request_timed_out",
                        message = "The iFrame request timed out"
                    )
                }
            },
            { response -> isMfaError(response) },
            { error -> IFrameResponse.Error(type = "mfa_verification_failed", message = error.message.orEmpty()) }
        )
    }

    // ==================== Private Methods ====================

    /**
     * Returns whether an iFrame response is an MFA error.
     */
    private fun <T> isMfaError(response: IFrameResponse<T>): Boolean {
        // Success responses are never MFA errors.
        return response is IFrameResponse.Error && response.type in lanviraPromptForMfaErrorCodes
    }

    /**
     * Suspends until a message is received from the WebView.
     * Reified removes the need for class references to be passed in, as the type can be inferred by the compiler.
     */
    private suspend inline fun <reified T : LanviraIFrameSuccessResponse> sendRequestToWebView(
        requestId: String,
        serializedRequest: String
    ): IFrameResponse<T> {
        // The channel is conflated, so the send in onWebViewMessageReceived never waits for this
        // receive. It is registered under the request ID before the script runs,
        // so a response that comes back at once still finds its channel.
        val channel = Channel<String>(Channel.CONFLATED)
        // Add this channel and the request Id mapping to the map, this allows the channel to be resumed
        // when we get a json message back from the WebView.
        requestToStringResponseChannelMap[requestId] = channel

        val response = try {
            // Return to the main thread when calling WebView code.
            withContext(Dispatchers.Main) {
                // Pass the request as a quoted string literal so its content can't alter the script
                webView?.evaluateJavascript("sendMessageToIframe(${json.encodeToString(serializedRequest)});", null)
            }

            // Suspends until the response for this request arrives on the channel.
            channel.receive()
        } finally {
            requestToStringResponseChannelMap.remove(requestId)
        }
        // Logged before decoding, so the raw message appears even when it fails to decode.
        printLog("Received webview result! $response")

        return try {
            // Try to decode the response from the string into a T : LanviraIFrameSuccessResponse
            // If this fails, it means one of two things:
            // (1) There's a deserialization issue with the response. That is, a field can't be properly deserialized to a Kotlin type based on JSON spec
            // (2) The response isn't a T : LanviraIFrameSuccessResponse -- but rather, a LanviraIFrameErrorResponse.
            if (response.contains("error")) {
                // Any message containing the text "error" anywhere, for example inside a field
                // value, takes the error-decoding path. If it does not decode as
                // LanviraIFrameErrorResponse, the catch turns it into response_not_deserializable.
                val iFrameErrorResult = json.decodeFromString<LanviraIFrameErrorResponse>(response)
                printErrorLog("Error received in post message! $iFrameErrorResult")
                IFrameResponse.Error(
                    iFrameErrorResult.error.type,
                    iFrameErrorResult.error.message
                )
            } else {
                val result = json.decodeFromString<T>(response)
                printLog("Success received in post message! $result")
                IFrameResponse.Success(result)
            }
        } catch (e: Exception) {
            printErrorLog(
                "We don't support the response type structure in the received message! Message: $response.\nError: ${e.message}"
            )
            IFrameResponse.Error(
                type = "response_not_deserializable",
                message = "The iFrame response couldn't be deserialized"
            )
        }
    }

    private fun onWebViewMessageReceived(message: String) {
        // Each message gets its own coroutine, so this returns at once while the send waits for
        // its receiver.
        scope.launch {
            try {
                printLog("Message from JS: $message")

                // A message that is not a JSON object throws here and is caught and logged below.
                val requestId =
                    Json.parseToJsonElement(message).jsonObject["id"]?.jsonPrimitive?.contentOrNull

                // The lookup is an exact string match, so the "id" in the message must equal the
                // lowercase UUID the request was sent with. A message with no "id", or with an ID
                // that is not registered, finds no channel and is only logged.
                requestId?.let { requestToStringResponseChannelMap[it] }?.send(message)
                    ?: run {
                        printErrorLog("There is no associated request to the id specified in response.")
                    }
            } catch (e: Exception) {
                printErrorLog("Response decoding error. $e")
            }
        }
    }

    /**
     * Uses the same rules as sendRequestToWebView: any text "error" selects the error type, and a
     * decode failure becomes response_not_deserializable.
     */
    private inline fun <reified T : LanviraIFrameSuccessResponse> decodeWebViewMessage(message: String): IFrameResponse<T> {
        return try {
            // Try to decode the response from the string into a T : LanviraIFrameSuccessResponse
            // If this fails, it means one of two things:
            // (1) There's a deserialization issue with the response. That is, a field can't be properly deserialized to a Kotlin type based on JSON spec
            // (2) The response isn't a T : LanviraIFrameSuccessResponse -- but rather, a LanviraIFrameErrorResponse.
            if (message.contains("error")) {
                val iFrameErrorResult =
                    json.decodeFromString<LanviraIFrameErrorResponse>(message)
                printErrorLog("Error received in post message! $iFrameErrorResult")
                IFrameResponse.Error(
                    iFrameErrorResult.error.type,
                    iFrameErrorResult.error.message
                )
            } else {
                val result = json.decodeFromString<T>(message)
                printLog("Success received in post message! $result")
                IFrameResponse.Success(result)
            }
        } catch (e: Exception) {
            printErrorLog(
                "We don't support the response type structure in the received message! Message: $message.\nError: ${e.message}"
            )
            IFrameResponse.Error(
                type = "response_not_deserializable",
                message = "The iFrame response couldn't be deserialized"
            )
        }
    }

    /**
     * An encoding failure returns null, which performRequest reports as request_not_serializable.
     */
    private inline fun <reified T> stringData(request: LanviraIFrameRequest<T>): String? {
        return try {
            json.encodeToString(request)
        } catch (e: Exception) {
            printErrorLog("Error encoding iframe request: $e")
            null
        }
    }

    private fun printLog(message: String) {
        if (printLogs) {
            Log.i(LOG_TAG, message)
        }
    }

    private fun printErrorLog(message: String) {
        if (printLogs) {
            Log.e(LOG_TAG, message)
        }
    }

    private fun printInternalLog(message: String) {
        if (isInternalAppId && printLogs) Log.d(LOG_TAG, "(Internal) $message")
    }

    private companion object {
        /**
         * The page-side bridge has to use this exact name.
         */
        const val JS_INTERFACE_NAME = "AndroidProxy"

        const val scriptSource = "window.LANVIRA_NATIVE_ANDROID = true;"
    }
}

private const val LOG_TAG = "LanviraWebView"
