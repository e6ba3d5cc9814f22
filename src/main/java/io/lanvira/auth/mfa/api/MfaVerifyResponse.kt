package io.lanvira.auth.mfa.api

import kotlinx.serialization.Serializable

/**
 * Reply to a successful MFA verification; [token] is sent as `lanvira-mfa-token` afterwards.
 */
@Serializable
data class MfaVerifyResponse(val token: String)
