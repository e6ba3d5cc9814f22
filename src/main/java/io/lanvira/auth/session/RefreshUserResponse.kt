package io.lanvira.auth.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of `users/me`.
 */
@Serializable
internal data class RefreshUserResponse(
    val user: LanviraUserResponse,
    @SerialName("identity_token") val identityToken: String? = null,
)
