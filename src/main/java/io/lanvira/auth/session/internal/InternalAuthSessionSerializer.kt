package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.persistence.InternalAuthSessionTokens

/**
 * Turns a session into the JSON that is persisted, and back into its tokens.
 */
internal interface InternalAuthSessionSerializer {
    fun serialize(internalAuthSession: InternalAuthSession): String

    fun deserializeOrNull(json: String): InternalAuthSessionTokens?
}
