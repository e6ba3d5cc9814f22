package io.lanvira.auth.internal

import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.TransferType
import io.lanvira.auth.UnlinkAccountType

/**
 * Account operations report failure through Result; only logout, the waits and
 * restorePriorSessionIfNeeded return no status.
 */
internal interface InternalAuthManager {
    /**
     * Runs [onAuthenticated] with the current authenticated session.
     */
    suspend fun <T> ensureAuthenticated(
        onAuthenticated: suspend (session: InternalAuthSession) -> Result<T>,
    ): Result<T>

    suspend fun awaitInitializationComplete()

    suspend fun hasPersistedAuthCredentials(): Boolean

    suspend fun migrateWalletsIfNeeded(): Result<Unit>

    /**
     * Returns the result of [onAuthenticated] for the current session if authenticated,
     * the result of [default] otherwise
     */
    fun <T> authenticatedOrDefault(
        onAuthenticated: (session: InternalAuthSession) -> T,
        default: () -> T,
    ): T

    /**
     * The provider and the token it yields are both nullable, so implementations must handle a
     * missing provider and a provider that returns no token.
     */
    fun setTokenProvider(tokenProvider: (suspend () -> String?)?)

    /**
     * Refresh the user data and return the updated session
     */
    suspend fun refreshUser(): Result<InternalAuthSession>

    /**
     * Restores the prior session if needed
     */
    suspend fun restorePriorSessionIfNeeded()

    /**
     * The user wrapper; it reads the current session on every access.
     */
    val lanviraUser: LanviraUser

    suspend fun refreshSessionIfNeeded(): Result<InternalAuthSession>

    suspend fun logout()

    suspend fun login(loginType: LoginType): Result<LanviraUser>

    suspend fun linkAccount(linkType: LinkType): Result<LanviraUser>

    suspend fun refreshSession(): Result<InternalAuthSession>

    suspend fun updateAccount(loginType: LoginType): Result<Unit>

    suspend fun transferAccount(transferType: TransferType): Result<LanviraUser>

    suspend fun unlink(accountType: UnlinkAccountType): Result<LanviraUser>
}
