package io.lanvira.auth

import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.passkey.PasskeyAuthenticationResponse
import io.lanvira.auth.passkey.PasskeyRegistrationResponse
import io.lanvira.auth.siwe.SiweLoginParams
import io.lanvira.auth.siws.SiwsLoginParams

/**
 * The credentials of one login attempt.
 */
internal sealed interface LoginType {
    data class CustomAccessToken(val token: String) : LoginType

    data class Sms(val phoneNumber: String, val code: String) : LoginType

    data class Email(val emailAddress: String, val code: String) : LoginType

    data class Siwe(val params: SiweLoginParams) : LoginType

    data class Siws(val params: SiwsLoginParams) : LoginType

    data class OAuth(
        val provider: OAuthProvider,
        val authorizationCode: String,
        val codeVerifier: String,
        val stateCode: String,
    ) : LoginType

    data class PasskeyRegistration(
        val credential: PasskeyRegistrationResponse,
        val relyingParty: String,
    ) : LoginType

    data class PasskeyAuthentication(
        val credential: PasskeyAuthenticationResponse,
        val challenge: String,
        val relyingParty: String,
    ) : LoginType
}
