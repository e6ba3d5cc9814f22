package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * [onMfaRequired] runs on the main thread when an operation needs MFA; the app then verifies
 * through the user's MFA methods and calls resumeBlockedActions. Waiting operations fail after
 * [timeout].
 */
data class MfaConfig(
    val onMfaRequired: (LanviraUser) -> Unit,
    val timeout: Duration = 5.minutes,
)
