package io.lanvira.auth.session

/**
 * Decodes auth responses; each function returns null when the JSON does not decode.
 */
internal interface AuthSessionResponseDeserializer {
    fun deserialize(json: String): RawAuthSessionResponse?

    fun deserializeRawUser(json: String): LanviraUserResponse?

    fun deserializeUser(json: String): RefreshUserResponse?
}
