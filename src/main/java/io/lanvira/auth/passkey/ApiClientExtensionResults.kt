package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each result is an optional string; absent JSON keys decode to null.
 */
@Serializable
internal data class ApiClientExtensionResults(
    @SerialName("app_id")
    val appId: String? = null,
    @SerialName("cred_props")
    val credProps: String? = null,
    @SerialName("hmac_create_secret")
    val hmacCreateSecret: String? = null,
)
