package io.lanvira.wallet.webview

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A request posted to the web view wallet page; its reply carries the same [id].
 */
@Serializable
data class LanviraIFrameRequest<T>(
    val id: String,
    val event: LanviraEventType,
    val data: T,
)

@Serializable
data class MfaSetTokenRequestData(
    @SerialName("access_token") val accessToken: String,
    @SerialName("mfa_token") val mfaToken: String,
)

@Serializable
data class ClearMfaRequestData(
    @SerialName("access_token") val accessToken: String,
)

@Serializable
data class UserSignerSignRequestData(
    @SerialName("access_token") val accessToken: String,
    @Serializable(with = Base64ByteArraySerializer::class)
    val message: ByteArray,
)
