/*
 * Turns an auth session into JSON for storage and reads it back. Only the access, refresh and
 * identity tokens and the login method are written, so reading returns InternalAuthSessionTokens
 * rather than a whole session.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.persistence.InternalAuthSessionTokens
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealInternalAuthSessionSerializer : InternalAuthSessionSerializer {
    @OptIn(ExperimentalSerializationApi::class)
    private val internalAuthSessionSerializer = Json {
        prettyPrint = true
        isLenient = true
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    override fun serialize(internalAuthSession: InternalAuthSession): String {
        val internalAuthSessionTokens = InternalAuthSessionTokens(
            internalAuthSession.accessToken,
            internalAuthSession.refreshToken,
            internalAuthSession.loginMethod,
            internalAuthSession.identityToken,
        )
        return internalAuthSessionSerializer.encodeToString(internalAuthSessionTokens)
    }

    override fun deserializeOrNull(json: String): InternalAuthSessionTokens? {
        return try {
            internalAuthSessionSerializer.decodeFromString<InternalAuthSessionTokens>(json)
        } catch (_: Exception) {
            null
        }
    }
}
