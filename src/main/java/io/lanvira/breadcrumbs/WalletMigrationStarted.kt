/*
 * Breadcrumb for the start of wallet migration, carrying no data and a timestamp taken at
 * construction unless one is passed.
 */
package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

/** Emitted at the start of wallet migration. */
internal data class WalletMigrationStarted(
    private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : WalletBreadcrumb {
    override val event: String = "wallet.migration.started"
    override val timestamp: Long = instantMillis
    override val data: Map<String, String> = emptyMap()
}
