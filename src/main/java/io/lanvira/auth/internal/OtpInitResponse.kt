package io.lanvira.auth.internal

import kotlinx.serialization.Serializable

/**
 * Reply to a one-time code request; false means no code was sent.
 */
@Serializable
internal data class OtpInitResponse(val success: Boolean)
