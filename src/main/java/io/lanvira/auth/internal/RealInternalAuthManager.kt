/*
 * Manages the user's auth session for its whole lifetime. Construction launches a background job
 * that either restores a persisted session or, when the network is confirmed down, marks it
 * AuthenticatedUnverified and waits for the network to come back; the ready state is set
 * afterwards. Account operations first obtain a usable session through refreshSessionIfNeeded,
 * call authRepository with its access token, and store the returned user through
 * updateAuthSession, which may also start wallet migration. Login and token-refresh responses both
 * pass through handleAuthResponse, which sorts failures and applies the backend's Clear, Ignore or
 * Set session action. All code here reads and writes the shared internalAuthState in
 * authStateRepository, and restoreSessionMutex serializes restores.
 */
package io.lanvira.auth.internal

import io.lanvira.auth.AccountTransferRequiredException
import io.lanvira.auth.AuthRefreshService
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.ConflictingUserMetadata
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraReadyStateManager
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.SessionClearedException
import io.lanvira.auth.TransferType
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.UpdateAccountType
import io.lanvira.auth.jwt.DecodeJwt
import io.lanvira.auth.persistence.InternalAuthSessionTokens
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.AuthSessionResponseTokens
import io.lanvira.auth.session.internal.SessionUpdateAction
import io.lanvira.breadcrumbs.BreadcrumbEmitter
import io.lanvira.breadcrumbs.SessionRestoreCompleted
import io.lanvira.breadcrumbs.SessionRestoreFailed
import io.lanvira.breadcrumbs.SessionRestoreStarted
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.NoNetworkException
import io.lanvira.network.LanviraApiException
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.network.toResult
import io.lanvira.wallet.migration.WalletMigration
import io.lanvira.wallet.migration.WalletMigrationResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import me.tatarka.inject.annotations.Inject

/**
 * Constructor-injected. lanviraUserCreator is called once, during construction, with this manager.
 */
@Inject
internal class RealInternalAuthManager(
    private val authRepository: AuthRepository,
    private val authStateRepository: InternalInternalAuthStateRepository,
    private val lanviraLogger: LanviraLogger,
    private val decodeJwt: DecodeJwt,
    private val authRefreshService: AuthRefreshService,
    private val networkStateManager: NetworkStateManager,
    private val disableAutomaticMigration: Boolean,
    private val walletMigration: WalletMigration,
    private val breadcrumbEmitter: BreadcrumbEmitter,
    lanviraUserCreator: (InternalAuthManager) -> LanviraUser,
) : InternalAuthManager {

    /**
     * Read only by reAuthenticateWithCustomAuth. If it is null or returns null, refreshing a
     * CustomAccessToken session logs the user out.
     */
    private var tokenProvider: (suspend () -> String?)? = null

    /**
     * A replacement takes effect at the next custom-auth refresh. Passing null disables
     * re-authentication for custom-token sessions.
     */
    override fun setTokenProvider(tokenProvider: (suspend () -> String?)?) {
        this.tokenProvider = tokenProvider
    }

    /**
     * SupervisorJob keeps a failure in one child, such as the init restore or the network
     * observer, from cancelling the other. Work runs on Dispatchers.IO.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Assigned only by subscribeToNetworkRestoredUpdates, and each call replaces the stored
     * reference.
     */
    private var networkUpdatesJob: Job? = null
    /**
     * Created with this while the constructor is still running, so fields declared below this line
     * have not been initialized when the creator runs.
     */
    override val lanviraUser: LanviraUser = lanviraUserCreator(this)

    /**
     * Keeps the init job and any external caller from refreshing the same persisted tokens at the
     * same time.
     */
    private val restoreSessionMutex = Mutex()
    /**
     * awaitInitializationComplete suspends on this until the init coroutine marks it ready.
     */
    private var lanviraReadyStateManager = LanviraReadyStateManager()

    /**
     * This block must stay below restoreSessionMutex and lanviraReadyStateManager. The launched
     * coroutine uses both, and they are only set once their initializers above have run.
     */
    init {
        // The ready flag is set only after whichever branch runs here has returned. Restore
        // failures come back as Result values, so a failed restore still reaches setReady.
        scope.launch {
            // The restore is skipped only when the current network state is confirmed
            // disconnected.
            if (!networkStateManager.current.isConfirmedDisconnected) {
                restorePriorSessionIfNeeded()
            } else {
                lanviraLogger.debug("Lanvira initialized with no network connectivity.")
                handleNetworkOfflineAtInit()
            }
            lanviraLogger.internal("Setting lanvira ready state to true")
            // Resumes every caller suspended in awaitInitializationComplete.
            lanviraReadyStateManager.setReady(true)
        }
    }

    /**
     * After this returns, the init branch has finished, so internalAuthState holds the restore
     * outcome or the state it already had.
     */
    override suspend fun awaitInitializationComplete() {
        lanviraReadyStateManager.awaitReady()
        lanviraLogger.internal("Lanvira is ready")
    }

    /**
     * Checks only that tokens are stored. It does not check whether they are valid or what the
     * current auth state is.
     */
    override suspend fun hasPersistedAuthCredentials(): Boolean =
        authStateRepository.loadPersistedSessionTokens() != null

    /**
     * With stored tokens the state becomes AuthenticatedUnverified and a network observer starts.
     * Without them, logout sets Unauthenticated, and it calls the server only if the state was
     * Authenticated.
     */
    private suspend fun handleNetworkOfflineAtInit() {
        val persistedSessionTokens = authStateRepository.loadPersistedSessionTokens()

        if (persistedSessionTokens != null) {
            lanviraLogger.debug(
                """
                A prior user session exists, but Lanvira can't verify the authenticated state of the user
                until network connectivity is restored. The auth state will remain "AuthenticatedUnverified" until
                connectivity is restored, at which point, Lanvira will automatically attempt to confirm
                the user's authenticated state.

                Alternatively, you may call Lanvira.onNetworkRestored once you determine network is restored.
                """.trimIndent(),
            )
            authStateRepository.updateInternalAuthState(InternalAuthState.AuthenticatedUnverified)
            // Each restored-network event runs refreshSessionIfNeeded, which in the unverified
            // state refreshes with the persisted tokens.
            subscribeToNetworkRestoredUpdates()
        } else {
            lanviraLogger.debug("No prior session -- setting auth state to Unauthenticated")
            logout()
        }
    }

    /**
     * Returns without doing anything when the state has already been determined. Otherwise the
     * outcome depends on the refresh: success leaves Authenticated, which the response handlers
     * set; a 4xx logs out; SessionClearedException means the user was already logged out; any
     * other failure keeps the tokens and marks the state unverified.
     */
    override suspend fun restorePriorSessionIfNeeded() {
        restoreSessionMutex.withLock {
            if (authStateRepository.internalAuthState.value.hasBeenDetermined()) {
                lanviraLogger.debug("User auth state already determined. No need to restore.")
                return
            }

            val persistedSessionTokens = authStateRepository.loadPersistedSessionTokens()

            if (persistedSessionTokens != null) {
                lanviraLogger.debug("Prior session exists! Attempting to restore")
                breadcrumbEmitter.emit(SessionRestoreStarted())

                // Uses the token overload. A CustomAccessToken login method re-authenticates
                // through tokenProvider instead of calling the refresh endpoint.
                val restorationResult = refreshSession(persistedSessionTokens)
                val exception = restorationResult.exceptionOrNull()
                if (exception == null) {
                    lanviraLogger.debug("Prior session successfully restored.")
                    breadcrumbEmitter.emit(SessionRestoreCompleted())
                } else if (exception.isDefinitivelyLanviraApiResponseError) {
                    lanviraLogger.debug("Lanvira API rejected session refresh when restoring session, clearing user credentials.")
                    breadcrumbEmitter.emit(SessionRestoreFailed(error = exception.message ?: exception.toString()))
                    logout()
                } else if (exception is SessionClearedException) {
                    lanviraLogger.debug("Lanvira backend requested session clear during restoration. User has been logged out.")
                    breadcrumbEmitter.emit(SessionRestoreFailed(error = exception.message ?: exception.toString()))
                } else {
                    lanviraLogger.debug(
                        """
                                Session restoration failed, but not from Lanvira API rejection.
                                Updating auth state to AuthenticatedUnverified, and will not
                                clear user credentials.
                                Error: $exception
                            """.trimIndent(),
                    )
                    breadcrumbEmitter.emit(SessionRestoreFailed(error = exception.message ?: exception.toString()))

                    // The refresh failed for a reason other than a Lanvira API rejection, so the persisted
                    // tokens may still be valid: keep them and mark the state as unverified.
                    authStateRepository.updateInternalAuthState(InternalAuthState.AuthenticatedUnverified)
                }
            } else {
                lanviraLogger.internal("No prior session to restore, setting auth state to Unauthenticated.")
                // No stored tokens, so the state becomes Unauthenticated without any network call.
                logout()
            }
        }
    }

    /**
     * Same pattern as link, update and unlink. A refresh failure is returned unchanged, and on
     * success the returned user replaces the one in a copy of the session that keeps the same
     * tokens.
     */
    override suspend fun transferAccount(transferType: TransferType): Result<LanviraUser> {
        val session = refreshSessionIfNeeded().getOrElse { return Result.failure(it) }
        val updatedUser = authRepository.transfer(transferType, session.accessToken)
            .toResult()
            .getOrElse { return Result.failure(it) }
        // The result of any wallet migration started inside updateAuthSession does not affect the
        // Result returned here.
        updateAuthSession(session.copy(user = updatedUser))
        // The shared lanviraUser wrapper is returned, not the updated user object.
        return Result.success(lanviraUser)
    }

    override suspend fun linkAccount(linkType: LinkType): Result<LanviraUser> {
        val session = refreshSessionIfNeeded().getOrElse { return Result.failure(it) }
        // Only link converts account_transfer_required errors into
        // AccountTransferRequiredException. Transfer, update and unlink return the repository
        // error as it is.
        val updatedUser = authRepository.link(linkType, session.accessToken)
            .toResult()
            .mapTransferError()
            .getOrElse { return Result.failure(it) }
        updateAuthSession(session.copy(user = updatedUser))
        return Result.success(lanviraUser)
    }

    /**
     * Fails before any network request when toUpdateAccountType cannot build the request from the
     * current user.
     */
    override suspend fun updateAccount(loginType: LoginType): Result<Unit> {
        val session = refreshSessionIfNeeded().getOrElse { return Result.failure(it) }
        val updateType = toUpdateAccountType(loginType, session).getOrElse { return Result.failure(it) }
        val updatedUser = authRepository.update(updateType, session.accessToken)
            .toResult()
            .getOrElse { return Result.failure(it) }
        updateAuthSession(session.copy(user = updatedUser))
        return Result.success(Unit)
    }

    override suspend fun unlink(accountType: UnlinkAccountType): Result<LanviraUser> {
        val session = refreshSessionIfNeeded().getOrElse { return Result.failure(it) }
        val updatedUser = authRepository.unlink(accountType, session.accessToken)
            .toResult()
            .getOrElse { return Result.failure(it) }
        updateAuthSession(session.copy(user = updatedUser))
        return Result.success(lanviraUser)
    }

    /**
     * The current value becomes the old identifier. Example: Sms with the user's phoneNumber null
     * fails at once. Every login type other than Email or Sms fails with the email message.
     */
    private fun toUpdateAccountType(
        loginType: LoginType,
        authSession: InternalAuthSession,
    ): Result<UpdateAccountType> = when (loginType) {
        is LoginType.Email -> {
            val emailAddress = authSession.user.emailAddress
            if (emailAddress == null) {
                Result.failure(AuthenticationException("User must have an existing email linked to update it."))
            } else {
                Result.success(UpdateAccountType.Email(emailAddress, loginType.emailAddress, loginType.code))
            }
        }
        is LoginType.Sms -> {
            val phoneNumber = authSession.user.phoneNumber
            if (phoneNumber == null) {
                Result.failure(AuthenticationException("User must have an existing phone number linked to update it."))
            } else {
                Result.success(UpdateAccountType.Sms(phoneNumber, loginType.phoneNumber, loginType.code))
            }
        }
        else -> Result.failure(AuthenticationException("Email address not specified."))
    }

    /**
     * The session itself was already stored by the Set or Ignore handler, so only the shared user
     * wrapper is returned.
     */
    override suspend fun login(loginType: LoginType): Result<LanviraUser> {
        internalLogin(loginType).getOrElse {
            return Result.failure(it)
        }
        return Result.success(lanviraUser)
    }

    /**
     * collectLatest cancels an in-progress refresh when a newer restored event arrives. Refresh
     * results are discarded.
     */
    private fun subscribeToNetworkRestoredUpdates() {
        networkUpdatesJob = scope.launch {
            networkStateManager.observeNetworkRestored().collectLatest {
                refreshSessionIfNeeded()
            }
        }
    }

    /**
     * No existing tokens are passed. An Ignore response without an access token therefore fails,
     * and the refresh token can only come from the in-memory or persisted session.
     */
    private suspend fun internalLogin(loginType: LoginType): Result<InternalAuthSession> {
        val authResult = authRepository.authenticate(loginType).toResult()
        authResult.exceptionOrNull()?.let {
            lanviraLogger.internal("Login failed, error: $it")
        }
        return handleAuthResponse(authResult)
    }

    /**
     * Shared by login and by token refresh. existingSessionTokens only matters for Ignore
     * responses.
     */
    private suspend fun handleAuthResponse(
        authResult: Result<AuthSessionResponse>,
        existingSessionTokens: InternalAuthSessionTokens? = null,
    ): Result<InternalAuthSession> = authResult.fold(
        onSuccess = { response ->
            handleSuccessfulAuthResponse(response, existingSessionTokens)
        },
        onFailure = { throwable ->
            val accountTransferRequired = throwable.toAccountTransferRequiredExceptionOrNull()
            if (accountTransferRequired != null) {
                // This check comes before the 4xx check, so a 4xx error that parses as
                // transfer-required does not log the user out.
                lanviraLogger.internal("Account transfer required during authentication.")
                Result.failure(accountTransferRequired)
            } else {
                if (throwable.isDefinitivelyLanviraApiResponseError) {
                    lanviraLogger.error(
                        "Lanvira API rejected auth request (HTTP ${(throwable as? LanviraApiException)?.statusCode}, code=${(throwable as? LanviraApiException)?.responseBody?.code}), logging user out.",
                    )
                    // If the state was Authenticated, logout sends the server logout with the old
                    // access token before the error is returned.
                    logout()
                } else {
                    lanviraLogger.debug(
                        """
                                    Auth request failed, but not because Lanvira API returned a 401.
                                    Bubbling error up without clearing user credentials.
                                    Error: $throwable
                                    Cause: ${throwable.cause}
                                """.trimIndent(),
                    )
                }
                // Both branches return the original throwable unchanged.
                Result.failure(throwable)
            }
        },
    )

    /**
     * Example: 403 and 429 also count as rejections and clear credentials.
     */
    private val Throwable.isDefinitivelyLanviraApiResponseError: Boolean
        get() {
            // A non-LanviraApiException gives a null status, and null in 400..499 is false. So only
            // a 4xx response counts: 401 is true, while 500 or a timeout is false and keeps
            // credentials.
            return (this as? LanviraApiException)?.statusCode in 400..499
        }

    /**
     * Returns null unless every piece is present: a LanviraApiException body, the matching code,
     * transferErrorData, nonce and otherUser. A matching code with no nonce is then handled like
     * any other error, so a 4xx still logs out.
     */
    private fun Throwable.toAccountTransferRequiredExceptionOrNull(): AccountTransferRequiredException? {
        val body = (this as? LanviraApiException)?.responseBody ?: return null
        if (body.code != ACCOUNT_TRANSFER_REQUIRED_CODE) {
            return null
        }
        val transferErrorData = body.transferErrorData ?: return null
        val nonce = transferErrorData.nonce ?: return null
        val otherUser = transferErrorData.otherUser ?: return null
        val metadata = ConflictingUserMetadata(
            embeddedWalletAddress = otherUser.embeddedWalletAddress,
            farcasterEmbeddedAddress = otherUser.farcasterEmbeddedAddress,
            displayName = transferErrorData.account?.displayName,
            oAuthUserInfo = otherUser.oAuthUserInfo,
        )

        return AccountTransferRequiredException(nonce, metadata)
    }

    /**
     * Successes and failures that are not transfer-required pass through as the same Result.
     */
    private fun <T> Result<T>.mapTransferError(): Result<T> {
        val exception = exceptionOrNull() ?: return this
        val transferException = exception.toAccountTransferRequiredExceptionOrNull() ?: return this
        return Result.failure(transferException)
    }

    private companion object {
        /**
         * Compared against responseBody.code.
         */
        private const val ACCOUNT_TRANSFER_REQUIRED_CODE = "account_transfer_required"
    }

    /**
     * Clear always produces a failure. Ignore and Set both need a non-null user, and otherwise
     * fail without changing state.
     */
    private suspend fun handleSuccessfulAuthResponse(
        authSessionResponse: AuthSessionResponse,
        existingSessionTokens: InternalAuthSessionTokens?,
    ): Result<InternalAuthSession> = when (val action = authSessionResponse.sessionUpdateAction) {
        is SessionUpdateAction.Clear -> handleClearAuthSession()
        is SessionUpdateAction.Ignore -> {
            val user = authSessionResponse.user
            if (user == null) {
                unexpectedNullUserFailure()
            } else {
                handleIgnoreAuthSession(
                    user = user,
                    accessTokenFromResponse = action.accessToken,
                    refreshTokenFromResponse = action.refreshToken,
                    identityTokenFromResponse = action.identityToken,
                    existingSessionTokens = existingSessionTokens,
                    loginMethod = authSessionResponse.loginMethod,
                )
            }
        }
        is SessionUpdateAction.Set -> {
            val user = authSessionResponse.user
            if (user == null) {
                unexpectedNullUserFailure()
            } else {
                handleSetAuthSession(user, action.authSessionResponseTokens, authSessionResponse.loginMethod)
            }
        }
    }

    /**
     * Leaves the auth state and the stored session as they were.
     */
    private fun unexpectedNullUserFailure(): Result<InternalAuthSession> {
        lanviraLogger.error("Lanvira backend returned a null user for a non-clear session update action.")
        return Result.failure(
            AuthenticationException("Lanvira backend returned a null user for a non-clear session update action."),
        )
    }

    /**
     * Set replaces all three tokens with the response values, with no fallback to older tokens.
     */
    private suspend fun handleSetAuthSession(
        user: InternalLanviraUser,
        tokens: AuthSessionResponseTokens,
        loginMethod: LoginMethod,
    ): Result<InternalAuthSession> {
        lanviraLogger.internal("Session action 'set': storing new session tokens.")
        val newAuthSession = createInternalAuthSession(user, tokens, loginMethod)
        updateAuthSession(newAuthSession)
        return Result.success(newAuthSession)
    }

    /**
     * The HTTP call succeeded, yet this returns a failure. restorePriorSessionIfNeeded recognises
     * SessionClearedException and does not log out a second time.
     */
    private suspend fun handleClearAuthSession(): Result<InternalAuthSession> {
        lanviraLogger.debug("Session action 'clear': logging user out.")
        logout()
        return Result.failure(
            SessionClearedException(
                "Authenticate was successful, but Lanvira backend requested this user be logged out.",
            ),
        )
    }

    /**
     * Ignore keeps the session's tokens unless the response supplies new ones. Each token is
     * resolved by its own order of precedence, and a missing access or refresh token fails the
     * call.
     */
    private suspend fun handleIgnoreAuthSession(
        user: InternalLanviraUser,
        accessTokenFromResponse: String?,
        refreshTokenFromResponse: String?,
        identityTokenFromResponse: String?,
        existingSessionTokens: InternalAuthSessionTokens?,
        loginMethod: LoginMethod,
    ): Result<InternalAuthSession> {
        lanviraLogger.internal(
            "Session action 'ignore': " +
                "freshAccessToken=${accessTokenFromResponse != null}, " +
                "freshRefreshToken=${refreshTokenFromResponse != null}, " +
                "freshIdentityToken=${identityTokenFromResponse != null}",
        )

        // Access token: from the response, otherwise from the caller-supplied tokens.
        val accessToken: String = (accessTokenFromResponse ?: existingSessionTokens?.accessToken)
            ?: run {
                lanviraLogger.error("Cannot restore session: no access token available from response or existing session.")
                return Result.failure(
                    AuthenticationException("Cannot restore session: no access token available."),
                )
            }

        // Refresh token: from the response, otherwise the in-memory session, otherwise the
        // persisted tokens (only loaded when there is no in-memory one), otherwise the caller-supplied tokens.
        val cachedRefreshToken = (authStateRepository.internalAuthState.value as? InternalAuthState.Authenticated)
            ?.session?.refreshToken
        // Example: no refresh token in the response and state AuthenticatedUnverified means there
        // is no cached token, so the persisted tokens are loaded; if that is null too,
        // existingSessionTokens is used.
        val persistedRefreshToken = cachedRefreshToken ?: authStateRepository.loadPersistedSessionTokens()?.refreshToken
        val refreshToken: String = (refreshTokenFromResponse ?: persistedRefreshToken ?: existingSessionTokens?.refreshToken)
            ?: run {
                lanviraLogger.error("Cannot restore session: no refresh token available from response or existing session.")
                return Result.failure(
                    AuthenticationException("Cannot restore session: no refresh token available."),
                )
            }

        // The login method comes from the response, not from existingSessionTokens. The identity
        // token keeps the old one when the response has none.
        val restoredSession = InternalAuthSession(
            user = user,
            accessToken = accessToken,
            refreshToken = refreshToken,
            identityToken = identityTokenFromResponse ?: existingSessionTokens?.identityToken,
            loginMethod = loginMethod,
        )

        // Stores the session as Authenticated and may start wallet migration.
        updateAuthSession(restoredSession)
        lanviraLogger.internal("Ignore: session updated.")
        return Result.success(restoredSession)
    }

    /**
     * Direct mapping with no fallback. token becomes accessToken.
     */
    private fun createInternalAuthSession(
        user: InternalLanviraUser,
        tokens: AuthSessionResponseTokens,
        loginMethod: LoginMethod,
    ): InternalAuthSession = InternalAuthSession(
        user = user,
        accessToken = tokens.token,
        refreshToken = tokens.refreshToken,
        identityToken = tokens.identityToken,
        loginMethod = loginMethod,
    )

    /**
     * Reads a snapshot without suspending or refreshing. AuthenticatedUnverified and
     * Unauthenticated both go to default.
     */
    override fun <T> authenticatedOrDefault(
        onAuthenticated: (InternalAuthSession) -> T,
        default: () -> T,
    ): T {
        val authState = authStateRepository.internalAuthState.value
        return if (authState is InternalAuthState.Authenticated) {
            onAuthenticated(authState.session)
        } else {
            default()
        }
    }

    /**
     * An expired or unverified session is refreshed before onAuthenticated runs, and a refresh
     * failure skips the callback.
     */
    override suspend fun <T> ensureAuthenticated(
        onAuthenticated: suspend (InternalAuthSession) -> Result<T>,
    ): Result<T> {
        val session = refreshSessionIfNeeded().getOrElse { return Result.failure(it) }
        return onAuthenticated(session)
    }

    /**
     * Only works from Authenticated. Unlike refreshSession, the unverified state fails here even
     * when tokens are persisted.
     */
    override suspend fun refreshUser(): Result<InternalAuthSession> {
        val authState = authStateRepository.internalAuthState.value
        return if (authState is InternalAuthState.Authenticated) {
            refreshUser(authState.session)
        } else {
            Result.failure(AuthenticationException("User must be authenticated before calling refresh user."))
        }
    }

    /**
     * Refreshes whether or not the token has expired.
     */
    override suspend fun refreshSession(): Result<InternalAuthSession> {
        val authState = authStateRepository.internalAuthState.value
        return when (authState) {
            is InternalAuthState.Authenticated -> refreshSession(authState.session)
            is InternalAuthState.AuthenticatedUnverified -> refreshSessionForAuthenticatedUnverified()
            else -> Result.failure(AuthenticationException("User must be authenticated before calling refresh."))
        }
    }

    /**
     * The previous state is read first so its access token is still available. The state is set to
     * Unauthenticated before the server call, and a server error is only logged.
     */
    override suspend fun logout() {
        val authState = authStateRepository.internalAuthState.value
        authStateRepository.updateInternalAuthState(InternalAuthState.Unauthenticated)

        if (authState !is InternalAuthState.Authenticated) {
            return
        }

        lanviraLogger.internal("Calling /sessions/logout")

        val logoutResult = authRepository.logoutSession(authState.session.accessToken)
        if (logoutResult is ApiResult.Error) {
            lanviraLogger.error("Failed to call /sessions/logout: $logoutResult")
        }
    }

    /**
     * Refreshes only when the JWT has expired, or when the state is unverified.
     */
    override suspend fun refreshSessionIfNeeded(): Result<InternalAuthSession> {
        val authState = authStateRepository.internalAuthState.value
        return when (authState) {
            is InternalAuthState.Authenticated -> refreshSessionIfNeeded(authState.session)
            is InternalAuthState.AuthenticatedUnverified -> refreshSessionForAuthenticatedUnverified()
            else -> Result.failure(AuthenticationException("User must be authenticated before calling refresh session."))
        }
    }

    /**
     * Both refreshUser results are discarded. refreshUser stores the user through
     * updateAuthSession, which calls this method again unless automatic migration is disabled.
     */
    override suspend fun migrateWalletsIfNeeded(): Result<Unit> = when (val result = walletMigration.migrateIfNeeded()) {
        WalletMigrationResult.Success -> {
            refreshUser()
            Result.success(Unit)
        }
        is WalletMigrationResult.PartialFailure -> {
            refreshUser()
            Result.failure(result.error)
        }
        is WalletMigrationResult.Failure -> Result.failure(result.error)
        WalletMigrationResult.NotRequired -> Result.success(Unit)
    }

    /**
     * Without persisted tokens, logout sets Unauthenticated and the call fails.
     */
    private suspend fun refreshSessionForAuthenticatedUnverified(): Result<InternalAuthSession> {
        val persistedSessionTokens = authStateRepository.loadPersistedSessionTokens()
        if (persistedSessionTokens != null) {
            return refreshSession(persistedSessionTokens)
        } else {
            logout()
            return Result.failure(AuthenticationException("User must be authenticated before calling refresh session."))
        }
    }

    /**
     * Every session change passes through here. The state is set first, then migration runs, and
     * its Result is dropped.
     */
    private suspend fun updateAuthSession(authSession: InternalAuthSession) {
        authStateRepository.updateInternalAuthState(InternalAuthState.Authenticated(authSession))
        if (disableAutomaticMigration) return
        migrateWalletsIfNeeded()
    }

    /**
     * An access token that is not expired returns the same session without any network call.
     */
    private suspend fun refreshSessionIfNeeded(session: InternalAuthSession): Result<InternalAuthSession> {
        val decodedAccessToken = decodeJwt.invoke(session.accessToken)
        return if (decodedAccessToken.isExpired) {
            refreshSession(session)
        } else {
            Result.success(session)
        }
    }

    /**
     * An expired token triggers a full session refresh instead of a user fetch with a stale token.
     */
    private suspend fun refreshUser(session: InternalAuthSession): Result<InternalAuthSession> {
        return if (decodeJwt.invoke(session.accessToken).isExpired) {
            refreshSession(session)
        } else {
            val refreshedUser = authRepository.refreshUser(session.accessToken).toResult()
                .getOrElse { return Result.failure(it) }
            // A null identity token in the response keeps the session's existing one.
            val updatedSession = copyAndUpdateUser(session, refreshedUser.user, refreshedUser.identityToken)
            Result.success(updatedSession)
        }
    }

    private suspend fun copyAndUpdateUser(
        session: InternalAuthSession,
        updatedUser: InternalLanviraUser,
        updatedIdentityToken: String? = null,
    ): InternalAuthSession {
        val updatedAuthSession = session.copy(
            user = updatedUser,
            identityToken = updatedIdentityToken ?: session.identityToken,
        )
        updateAuthSession(updatedAuthSession)
        return updatedAuthSession
    }

    /**
     * NoNetworkException is not a 4xx error, so restore treats it as unverified and keeps the
     * credentials.
     */
    private suspend fun refreshSession(session: InternalAuthSession): Result<InternalAuthSession> {
        if (networkStateManager.current.isConfirmedDisconnected) {
            return Result.failure(NoNetworkException)
        }

        return when (session.loginMethod) {
            LoginMethod.CustomAccessToken -> reAuthenticateWithCustomAuth()
            else -> refreshTokensWithLanvira(session.accessToken, session.refreshToken, session.loginMethod, session.identityToken)
        }
    }

    /**
     * This overload takes persisted tokens. An Ignore response without tokens keeps them, which
     * handleIgnoreAuthSession resolves.
     */
    private suspend fun refreshSession(tokens: InternalAuthSessionTokens): Result<InternalAuthSession> {
        // Same checks as the session overload, but reads fields from the persisted tokens.
        if (networkStateManager.current.isConfirmedDisconnected) {
            return Result.failure(NoNetworkException)
        }

        return when (tokens.loginMethod) {
            LoginMethod.CustomAccessToken -> reAuthenticateWithCustomAuth()
            else -> refreshTokensWithLanvira(
                currentAccessToken = tokens.accessToken,
                currentRefreshToken = tokens.refreshToken,
                currentLoginMethod = tokens.loginMethod,
                currentIdentityToken = tokens.identityToken,
            )
        }
    }

    /**
     * The current tokens are passed as existingSessionTokens so that an Ignore response without
     * tokens can fall back to them.
     */
    private suspend fun refreshTokensWithLanvira(
        currentAccessToken: String,
        currentRefreshToken: String,
        currentLoginMethod: LoginMethod,
        currentIdentityToken: String?,
    ): Result<InternalAuthSession> {
        val refreshResult = authRefreshService.refreshSession(currentAccessToken, currentRefreshToken, currentLoginMethod).toResult()
        val currentTokens = InternalAuthSessionTokens(
            accessToken = currentAccessToken,
            refreshToken = currentRefreshToken,
            loginMethod = currentLoginMethod,
            identityToken = currentIdentityToken,
        )
        return handleAuthResponse(refreshResult, existingSessionTokens = currentTokens)
    }

    /**
     * Example: tokenProvider returns null, so logout sets Unauthenticated and the call fails. A
     * non-null token goes through a normal login.
     */
    private suspend fun reAuthenticateWithCustomAuth(): Result<InternalAuthSession> {
        val token = tokenProvider?.invoke()
        return if (token != null) {
            internalLogin(LoginType.CustomAccessToken(token))
        } else {
            lanviraLogger.debug("Custom access token from tokenProvider null. Logging user out.")
            logout()
            Result.failure(AuthenticationException("Custom access token from tokenProvider null. Logging user out."))
        }
    }
}
