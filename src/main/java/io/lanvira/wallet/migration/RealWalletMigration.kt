/*
 * Moves a signed-in user's embedded wallets onto the TEE stack when their app is configured for
 * user-controlled server wallets only. migrateIfNeeded reads the current auth session and decides
 * whether anything needs to move. It then loads the app config and moves wallets in two groups:
 * the primary wallet together with the other non-imported embedded wallets, then each imported
 * wallet on its own. Each group is first connected through the web-view connector and then
 * delegated through the web-view handler. The per-group results are combined into Success,
 * PartialFailure or Failure, and matching breadcrumbs are emitted.
 */
package io.lanvira.wallet.migration

import io.lanvira.appconfig.AppConfigRepository
import io.lanvira.appconfig.EmbeddedWalletMode
import io.lanvira.auth.internal.InternalAuthState
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.internal.InternalLinkedAccount
import io.lanvira.auth.internal.lanviraStack
import io.lanvira.auth.internal.primaryWalletForEntropyInfo
import io.lanvira.auth.internal.toEmbeddedWalletDetails
import io.lanvira.breadcrumbs.BreadcrumbEmitter
import io.lanvira.breadcrumbs.WalletMigrationCompleted
import io.lanvira.breadcrumbs.WalletMigrationFailed
import io.lanvira.breadcrumbs.WalletMigrationStarted
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.LanviraStack
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.WebViewHandler
import io.lanvira.wallet.webview.WebViewWalletConnector
import me.tatarka.inject.annotations.Inject

/**
 * Keeps no state between calls, so every call re-reads the auth state and the app config.
 */
@Inject
internal class RealWalletMigration(
    private val appConfigRepository: AppConfigRepository,
    private val lanviraLogger: LanviraLogger,
    private val internalAuthStateRepository: InternalAuthStateRepository,
    private val webViewHandler: WebViewHandler,
    private val webViewWalletConnector: WebViewWalletConnector,
    private val breadcrumbEmitter: BreadcrumbEmitter,
) : WalletMigration {
    /**
     * Returns NotRequired whenever a check ends early, before any breadcrumb is emitted or any
     * wallet is touched.
     */
    override suspend fun migrateIfNeeded(): WalletMigrationResult {
        lanviraLogger.internal("WalletMigration: Checking if migration is needed")

        // A user who is signed out or still authenticating counts as having nothing to migrate,
        // not as a failure.
        val session = (internalAuthStateRepository.internalAuthState.value as? InternalAuthState.Authenticated)?.session ?: run {
            lanviraLogger.error("WalletMigration: No authenticated user found")
            return WalletMigrationResult.NotRequired // No user = no migration
        }

        // Separate imported wallets from the other embedded wallets
        val embeddedAccounts =
            session.user.linkedAccounts.filterIsInstance<InternalLinkedAccount.EmbeddedWalletAccount>()
        // The imported wallets are moved one at a time, while the non-imported ones are delegated
        // together under the primary wallet.
        val (importedWallets, embeddedWallets) = embeddedAccounts.partition { it.imported }
        val primaryWallet = session.user.linkedAccounts.primaryWalletForEntropyInfo()
        // A missing primary wallet is handled the same way as one that is already on TEE.
        val primaryNotMigratable = primaryWallet == null || primaryWallet.lanviraStack == LanviraStack.TEE
        // all returns true on an empty list, so a user with no imported wallets gets true here.
        val importedNotMigratable = importedWallets.all { it.lanviraStack == LanviraStack.TEE }

        // Example: if the primary wallet is on TEE and the user has no imported wallets, both
        // flags are true and the method returns before loading the app config.
        if (primaryNotMigratable && importedNotMigratable) {
            lanviraLogger.internal("WalletMigration: No wallets to migrate, skipping")
            return WalletMigrationResult.NotRequired
        }

        // Only proceed with migration if app is configured for TEE stack
        val appConfig =
            appConfigRepository.loadAppConfig().getOrElse {
                lanviraLogger.error("WalletMigration: Failed to load app config - ${it.message}")
                return WalletMigrationResult.Failure(
                    EmbeddedWalletException(
                        "Failed to load app config, unable to determine app's execution environment",
                    ),
                )
            }

        // Migration only runs when the mode is UserControlledServerWalletsOnly; in any other mode
        // there is nothing to do.
        if (appConfig.embeddedWalletConfig.mode != EmbeddedWalletMode.UserControlledServerWalletsOnly) {
            lanviraLogger.internal("WalletMigration: App not configured for TEE stack, skipping")
            return WalletMigrationResult.NotRequired
        }

        breadcrumbEmitter.emit(WalletMigrationStarted())
        lanviraLogger.internal("WalletMigration: Starting migration for user ${session.user.id}")

        val accessToken = session.accessToken
        lanviraLogger.internal("WalletMigration: Found ${embeddedWallets.size} embedded wallets and ${importedWallets.size} imported wallets to migrate")

        val results = mutableListOf<Result<Unit>>()
        // Checking primaryWallet for null again lets the compiler smart-cast it to non-null for
        // the call.
        if (primaryWallet != null && !primaryNotMigratable) {
            results.add(migrateEmbeddedWallets(accessToken, primaryWallet, embeddedWallets))
        }

        if (!importedNotMigratable) {
            // Imported wallets that are already on TEE are skipped, so each wallet left here
            // produces exactly one result.
            val importedWalletsToMigrate = importedWallets.filterNot { it.lanviraStack == LanviraStack.TEE }
            results.addAll(migrateImportedWallets(accessToken, importedWalletsToMigrate))
        }

        // Aggregate results and determine final migration result
        val successCount = results.count { it.isSuccess }
        val failureCount = results.count { it.isFailure }

        // The primary group adds at most one result, and each imported wallet adds one more.
        // Example: the primary succeeds and two imported wallets fail, giving 1 success and 2
        // failures, so the result is PartialFailure with the message "1 wallet(s) migrated to TEE,
        // 2 failed".
        if (failureCount > 0) {
            val errorMessage = "$successCount wallet(s) migrated to TEE, $failureCount failed"
            lanviraLogger.error("WalletMigration: $errorMessage")
            val error = EmbeddedWalletException(errorMessage)
            // Falls back to toString when the exception has no message.
            breadcrumbEmitter.emit(WalletMigrationFailed(error.message ?: error.toString(), successCount))
            // If some succeeded and some failed, return partial failure
            // If all failed, return complete failure
            return if (successCount > 0) {
                WalletMigrationResult.PartialFailure(error)
            } else {
                WalletMigrationResult.Failure(error)
            }
        } else {
            lanviraLogger.internal("WalletMigration: Migration completed successfully")
            breadcrumbEmitter.emit(WalletMigrationCompleted())
            return WalletMigrationResult.Success
        }
    }

    /**
     * The primary wallet must be connected before delegating. If connecting fails, that error is
     * returned and no delegation is attempted.
     */
    private suspend fun migrateEmbeddedWallets(
        accessToken: String,
        primaryWallet: InternalLinkedAccount.EmbeddedWalletAccount,
        embeddedWalletsToMigrate: List<InternalLinkedAccount.EmbeddedWalletAccount>,
    ): Result<Unit> {
        webViewWalletConnector
            .awaitPrimaryEmbeddedWalletConnected()
            .onFailure { return Result.failure(it) }

        return delegateWallets(accessToken, primaryWallet, embeddedWalletsToMigrate)
    }

    /**
     * A failed connection is recorded as a wrapped failure and the loop moves on, so one bad
     * wallet does not stop the rest.
     */
    private suspend fun migrateImportedWallets(
        accessToken: String,
        importedWalletsToMigrate: List<InternalLinkedAccount.EmbeddedWalletAccount>,
    ): List<Result<Unit>> {
        val results = mutableListOf<Result<Unit>>()
        for (importedWallet in importedWalletsToMigrate) {
            val connectResult = webViewWalletConnector.awaitImportedWalletConnect(importedWallet)
            if (connectResult.isFailure) {
                results.add(
                    Result.failure(
                        EmbeddedWalletException(
                            "Failed to connect imported wallet: ${connectResult.exceptionOrNull()?.message}",
                        ),
                    ),
                )
                continue
            }

            // Delegate single wallet
            results.add(delegateWallets(accessToken, importedWallet, listOf(importedWallet)))
        }
        return results
    }

    /**
     * Builds delegation details for each wallet relative to rootWallet and sends them to the web
     * view in a single call. It returns a success or failure result and never throws for an error
     * response.
     */
    private suspend fun delegateWallets(
        accessToken: String,
        rootWallet: InternalLinkedAccount.EmbeddedWalletAccount,
        delegatedWallets: List<InternalLinkedAccount.EmbeddedWalletAccount>,
    ): Result<Unit> {
        val rootWalletDetails = rootWallet.toEmbeddedWalletDetails(rootWallet) // Root wallet always delegates itself
        // Each delegated wallet's details are built from rootWallet.
        val delegatedWalletsDetails = delegatedWallets.map { wallet -> wallet.toEmbeddedWalletDetails(rootWallet) }
        lanviraLogger.internal("WalletMigration: Delegating ${delegatedWallets.size} wallets (imported: ${rootWallet.imported})")
        val response = webViewHandler.delegateWallets(accessToken, rootWalletDetails, delegatedWalletsDetails)

        return when (response) {
            is IFrameResponse.Success -> {
                lanviraLogger.internal("WalletMigration: Successfully delegated wallets")
                Result.success(Unit)
            }
            is IFrameResponse.Error -> {
                lanviraLogger.error("WalletMigration: Failed to delegate wallets - ${response.message}")
                // The web view's error message becomes the message of the returned exception.
                Result.failure(EmbeddedWalletException(response.message))
            }
        }
    }
}
