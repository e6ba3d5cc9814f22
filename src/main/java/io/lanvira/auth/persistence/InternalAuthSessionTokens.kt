package io.lanvira.auth.persistence

import io.lanvira.auth.internal.LoginMethod
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What is persisted of a session: its tokens and how it was created, not the user.
 */
@Serializable
internal data class InternalAuthSessionTokens(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("login_method") val loginMethod: LoginMethod,
    @SerialName("identity_token") val identityToken: String? = null,
)
