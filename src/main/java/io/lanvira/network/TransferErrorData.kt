package io.lanvira.network

import kotlinx.serialization.Serializable

/**
 * Additional error data returned when a transfer fails.
 * @property nonce The nonce.
 * @property subject The subject.
 * @property otherUser The other user's details.
 * @property account The conflicting account's details.
 */
@Serializable
data class TransferErrorData(
    val nonce: String? = null,
    val subject: String? = null,
    val otherUser: TransferOtherUser? = null,
    val account: TransferConflictingAccount? = null,
)
