package io.lanvira.auth

import io.lanvira.auth.oAuth.OAuthProvider

/**
 * An account to remove from the signed-in user.
 */
internal sealed interface UnlinkAccountType {
    data class Email(val email: String) : UnlinkAccountType

    data class Sms(val phoneNumber: String) : UnlinkAccountType

    data class Siwe(val address: String) : UnlinkAccountType

    data class Siws(val address: String) : UnlinkAccountType

    data class OAuth(val provider: OAuthProvider, val subject: String) : UnlinkAccountType
}
