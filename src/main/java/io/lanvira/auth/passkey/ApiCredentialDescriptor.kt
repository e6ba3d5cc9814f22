package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * A serializable credential descriptor.
 *
 * @property id Credential id.
 * @property type Credential type.
 * @property transports Optional list of transports the authenticator supports.
 */
@Serializable
internal data class ApiCredentialDescriptor(
    val id: String,
    val type: String,
    val transports: List<String>? = null,
)
