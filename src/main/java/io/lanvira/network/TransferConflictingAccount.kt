/*
 * Serializable account record whose display name defaults to null when absent.
 */
package io.lanvira.network

import kotlinx.serialization.Serializable

@Serializable
data class TransferConflictingAccount(
    val displayName: String? = null,
)
