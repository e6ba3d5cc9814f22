/*
 * Decodes a session reply with kotlinx.serialization, renaming snake_case JSON keys; only
 * sessionUpdateAction rejects null.
 */
package io.lanvira.auth.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RawAuthSessionResponse(
    val user: LanviraUserResponse?,
    val token: String?,
    @SerialName("refresh_token") val refreshToken: String?,
    @SerialName("session_update_action") val sessionUpdateAction: String,
    @SerialName("identity_token") val identityToken: String?,
)
