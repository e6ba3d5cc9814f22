package io.lanvira.auth

/**
 * Exception thrown when an account transfer is required.
 * Carries the [nonce] and the [conflictingUser] metadata.
 */
class AccountTransferRequiredException(
    val nonce: String,
    val conflictingUser: ConflictingUserMetadata
) : AuthenticationException("Account transfer required")
