/*
 * Models a closed set of login inputs, one variant per sign-in method, each pairing that method's
 * own fields with a nonce string.
 */
package io.lanvira.auth

import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.siwe.SiweLoginParams
import io.lanvira.auth.siws.SiwsLoginParams

/**
 * Because it is sealed, a when over it can cover every variant without an else branch.
 */
internal sealed interface TransferType {
    data class Siwe(val params: SiweLoginParams, val nonce: String) : TransferType

    data class Siws(val params: SiwsLoginParams, val nonce: String) : TransferType

    data class Email(val emailAddress: String, val code: String, val nonce: String) : TransferType

    data class Sms(val phoneNumber: String, val code: String, val nonce: String) : TransferType

    /**
     * Carries a code verifier and state code alongside the authorization code.
     */
    data class OAuth(
        val provider: OAuthProvider,
        val authorizationCode: String,
        val codeVerifier: String,
        val stateCode: String,
        val nonce: String,
    ) : TransferType
}
