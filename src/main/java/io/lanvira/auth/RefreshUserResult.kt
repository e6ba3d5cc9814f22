package io.lanvira.auth

import io.lanvira.auth.internal.InternalLanviraUser

/**
 * Result of refreshing a user, containing the latest user data and optional identity token.
 */
internal data class RefreshUserResult(
    val user: InternalLanviraUser,
    val identityToken: String?,
)
