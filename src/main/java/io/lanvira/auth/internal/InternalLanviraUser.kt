package io.lanvira.auth.internal

/**
 * Internal representation of a Lanvira user, with its linked accounts and MFA methods.
 */
internal data class InternalLanviraUser(
    val id: String,
    val linkedAccounts: List<InternalLinkedAccount>,
    val mfaMethods: List<InternalMfaMethod>,
) {
    /**
     * Checks if the user has an embedded wallet linked to their account.
     */
    fun hasEmbeddedWallet(): Boolean =
        linkedAccounts.any { it.isEmbeddedWallet }

    /**
     * With several email accounts, the first in list order wins; null when none is linked.
     */
    val emailAddress: String?
        get() = linkedAccounts.filterIsInstance<InternalLinkedAccount.EmailAccount>().firstOrNull()?.emailAddress

    /**
     * Same rule as emailAddress: first phone account in list order, or null.
     */
    val phoneNumber: String?
        get() = linkedAccounts.filterIsInstance<InternalLinkedAccount.PhoneAccount>().firstOrNull()?.phoneNumber
}
