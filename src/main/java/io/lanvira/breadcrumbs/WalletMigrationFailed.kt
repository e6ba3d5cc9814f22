package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

/**
 * Emitted when wallet migration fails.
 *
 * @param error Brief failure description.
 * @param successCount Number of successful migrations.
 */
internal data class WalletMigrationFailed(
    val error: String,
    val successCount: Int,
    private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : WalletBreadcrumb {
    override val event: String = "wallet.migration.failed"
    /**
     * The timestamp is fixed when the object is built, not when the breadcrumb is later sent.
     */
    override val timestamp: Long = instantMillis
    /**
     * The data map holds only strings, so the count is sent as text, e.g. 3 becomes "3".
     */
    override val data: Map<String, String> = mapOf(
        "error" to error,
        "success-count" to successCount.toString(),
    )
}
