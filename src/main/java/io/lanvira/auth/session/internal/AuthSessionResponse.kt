/*
 * Holds a session result as typed values: an optional user, an update action and a login method.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.InternalLanviraUser
import io.lanvira.auth.internal.LoginMethod

internal data class AuthSessionResponse(
    val user: InternalLanviraUser?,
    val sessionUpdateAction: SessionUpdateAction,
    val loginMethod: LoginMethod,
)
