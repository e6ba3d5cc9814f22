package io.lanvira.wallet.migration

/**
 * Moves the user's on-device wallets to server (TEE) wallets when the app is configured for them.
 */
interface WalletMigration {
    suspend fun migrateIfNeeded(): WalletMigrationResult
}

sealed interface WalletMigrationResult {
    data object Success : WalletMigrationResult

    data object NotRequired : WalletMigrationResult

    /**
     * Some wallets were migrated and some failed.
     */
    data class PartialFailure(val error: Throwable) : WalletMigrationResult

    data class Failure(val error: Throwable) : WalletMigrationResult
}
