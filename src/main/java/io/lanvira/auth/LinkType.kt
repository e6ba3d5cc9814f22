package io.lanvira.auth

import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.passkey.PasskeyRegistrationResponse
import io.lanvira.auth.siwe.SiweLoginParams
import io.lanvira.auth.siws.SiwsLoginParams

/**
 * The credentials of an account to link to the signed-in user.
 */
internal sealed interface LinkType {
    data class Sms(val phoneNumber: String, val code: String) : LinkType

    data class Email(val emailAddress: String, val code: String) : LinkType

    data class Siwe(val params: SiweLoginParams) : LinkType

    data class Siws(val params: SiwsLoginParams) : LinkType

    data class Passkey(
        val credential: PasskeyRegistrationResponse,
        val relyingParty: String,
    ) : LinkType

    data class OAuth(
        val provider: OAuthProvider,
        val authorizationCode: String,
        val codeVerifier: String,
        val stateCode: String,
    ) : LinkType
}
