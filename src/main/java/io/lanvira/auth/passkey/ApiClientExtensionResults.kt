package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Each result is optional and passed on as the provider gave it: a value, or a nested object such as
 * credProps; absent JSON keys decode to null.
 */
@Serializable
internal data class ApiClientExtensionResults(
    @SerialName("app_id")
    val appId: JsonElement? = null,
    @SerialName("cred_props")
    val credProps: JsonElement? = null,
    @SerialName("hmac_create_secret")
    val hmacCreateSecret: JsonElement? = null,
)
