package io.lanvira.auth.internal

import kotlinx.serialization.Serializable

/**
 * How the session was created; persisted with the tokens so a restore refreshes the right way.
 */
@Serializable
enum class LoginMethod {
    CustomAccessToken,
    Sms,
    Email,
    Siwe,
    Siws,
    Oauth,
    Passkey,
}
