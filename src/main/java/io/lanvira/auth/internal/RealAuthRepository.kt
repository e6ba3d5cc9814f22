package io.lanvira.auth.internal

import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.TransferType
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.UpdateAccountType
import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.auth.siwe.SiweLoginParams
import io.lanvira.auth.siws.SiwsLoginParams
import io.lanvira.wallet.WalletClientType

/**
 * This gives the path segment for each login method. The `when` has no else branch, so a new
 * LoginType subtype will not compile until it gets a path.
 */
private fun LoginType.apiPath(): String =
    when (this) {
        is LoginType.CustomAccessToken -> "custom_jwt_account"
        is LoginType.Sms -> "passwordless_sms"
        is LoginType.Email -> "passwordless"
        is LoginType.Siwe -> "siwe"
        is LoginType.Siws -> "siws"
        is LoginType.OAuth -> "oauth"
        is LoginType.PasskeyRegistration,
        is LoginType.PasskeyAuthentication,
        -> "passkeys"
    }

private fun UpdateAccountType.apiPath(): String =
    when (this) {
        is UpdateAccountType.Email -> "passwordless"
        is UpdateAccountType.Sms -> "passwordless_sms"
    }

private fun UnlinkAccountType.apiPath(): String =
    when (this) {
        is UnlinkAccountType.Email -> "passwordless"
        is UnlinkAccountType.Sms -> "passwordless_sms"
        is UnlinkAccountType.Siwe -> "siwe"
        is UnlinkAccountType.Siws -> "siws"
        is UnlinkAccountType.OAuth -> "oauth"
    }

private fun OtpRequestType.apiPath(): String =
    when (this) {
        is OtpRequestType.Email -> "passwordless"
        is OtpRequestType.Phone -> "passwordless_sms"
    }

/**
 * Both passkey variants map to the same LoginMethod, so callers cannot tell registration from
 * authentication by this value.
 */
internal fun LoginType.toLoginMethod(): LoginMethod =
    when (this) {
        is LoginType.CustomAccessToken -> LoginMethod.CustomAccessToken
        is LoginType.Sms -> LoginMethod.Sms
        is LoginType.Email -> LoginMethod.Email
        is LoginType.Siwe -> LoginMethod.Siwe
        is LoginType.Siws -> LoginMethod.Siws
        is LoginType.OAuth -> LoginMethod.Oauth
        is LoginType.PasskeyRegistration -> LoginMethod.Passkey
        is LoginType.PasskeyAuthentication -> LoginMethod.Passkey
    }

/**
 * Keys are sent exactly as written, and their casing differs by method. OAuth uses snake_case
 * while email and SMS use camelCase, so renaming a key changes what goes over the wire.
 */
private fun LoginType.requestBody(): Map<String, String> =
    when (this) {
        is LoginType.CustomAccessToken -> mapOf("token" to token)
        is LoginType.Sms -> mapOf("phoneNumber" to phoneNumber, "code" to code)
        is LoginType.Email -> mapOf("email" to emailAddress, "code" to code)
        is LoginType.Siwe -> params.toRequestBody()
        is LoginType.Siws -> params.toSiwsRequestBody()
        is LoginType.OAuth -> mapOf(
            "authorization_code" to authorizationCode,
            "code_verifier" to codeVerifier,
            "state_code" to stateCode,
        )
        is LoginType.PasskeyAuthentication -> emptyMap()
        is LoginType.PasskeyRegistration -> emptyMap()
    }

/**
 * Email and SMS updates spell their keys differently (oldAddress versus old_phone_number). Each
 * spelling belongs to its own endpoint, so keep them separate.
 */
private fun UpdateAccountType.requestBody(): Map<String, String> =
    when (this) {
        is UpdateAccountType.Email -> mapOf(
            "oldAddress" to oldEmail,
            "newAddress" to newEmail,
            "code" to code,
        )

        is UpdateAccountType.Sms -> mapOf(
            "old_phone_number" to oldPhoneNumber,
            "new_phone_number" to newPhoneNumber,
            "code" to code,
        )
    }

private fun UnlinkAccountType.requestBody(): Map<String, String> =
    when (this) {
        is UnlinkAccountType.Email -> mapOf("address" to email)
        is UnlinkAccountType.Sms -> mapOf("phoneNumber" to phoneNumber)
        is UnlinkAccountType.Siwe -> mapOf("address" to address)
        is UnlinkAccountType.Siws -> mapOf("address" to address)
        is UnlinkAccountType.OAuth -> mapOf(
            "subject" to subject, "provider" to oAuthProvider.toRequestBody()
        )
    }

private fun OtpRequestType.requestBody(): Map<String, String> =
    when (this) {
        is OtpRequestType.Email -> mapOf("email" to value)
        is OtpRequestType.Phone -> mapOf("phoneNumber" to value)
    }

/**
 * Optional fields are left out when null rather than sent as empty strings.
 */
private fun SiweLoginParams.toRequestBody(): Map<String, String> {
    val mapOfRequests = mutableMapOf(
        "message" to message,
        "signature" to signature,
        "chainId" to chainId
    )

    walletClientType?.let { walletClientType ->
        mapOfRequests["walletClientType"] = walletClientType.toString()
    }

    connectorType?.let { connectorType ->
        mapOfRequests["connectorType"] = connectorType
    }

    return mapOfRequests
}

/**
 * This matches the SIWE body but has no chainId.
 */
private fun SiwsLoginParams.toSiwsRequestBody(): Map<String, String> {
    val mapOfRequests = mutableMapOf(
        "message" to message,
        "signature" to signature,
    )

    walletClientType?.let { walletClientType ->
        mapOfRequests["walletClientType"] = walletClientType.toString()
    }

    connectorType?.let { connectorType ->
        mapOfRequests["connectorType"] = connectorType
    }

    return mapOfRequests
}

/**
 * The `when` has no else branch, so adding a provider will not compile until it has a wire name
 * here.
 */
private fun OAuthProvider.toRequestBody(): String =
    when (this) {
        OAuthProvider.Google -> "google"
        OAuthProvider.Twitter -> "twitter"
        OAuthProvider.Discord -> "discord"
        OAuthProvider.Telegram -> "telegram"
    }

private fun TransferType.apiPath(): String =
    when (this) {
        is TransferType.Email -> "passwordless"
        is TransferType.Sms -> "passwordless_sms"
        is TransferType.OAuth -> "oauth"
        is TransferType.Siwe -> "siwe"
        is TransferType.Siws -> "siws"
    }

/**
 * Transfer bodies repeat the login fields and add the nonce. The wallet variants also carry the
 * wallet address, which login bodies leave out.
 */
private fun TransferType.requestBody(): Map<String, String> =
    when (this) {
        is TransferType.Email -> mapOf(
            "email" to emailAddress, "code" to code, "nonce" to nonce
        )
        is TransferType.Sms -> mapOf(
            "phoneNumber" to phoneNumber, "code" to code, "nonce" to nonce
        )
        is TransferType.OAuth -> mapOf(
            "authorization_code" to authorizationCode,
            "code_verifier" to codeVerifier,
            "state_code" to stateCode,
            "nonce" to nonce
        )
        is TransferType.Siwe -> params.toSiweTransferRequestBody(nonce)
        is TransferType.Siws -> params.toSiwsTransferRequestBody(nonce)
    }

private fun LinkType.apiPath(): String =
    when (this) {
        is LinkType.Sms -> "passwordless_sms"
        is LinkType.Email -> "passwordless"
        is LinkType.Siwe -> "siwe"
        is LinkType.Siws -> "siws"
        is LinkType.Passkey -> "passkeys"
        is LinkType.OAuth -> "oauth"
    }

private fun LinkType.requestBody(): Map<String, String> =
    when (this) {
        is LinkType.Sms -> mapOf("phoneNumber" to phoneNumber, "code" to code)
        is LinkType.Email -> mapOf("email" to emailAddress, "code" to code)
        is LinkType.Siwe -> params.toRequestBody()
        is LinkType.Siws -> params.toSiwsRequestBody()
        is LinkType.Passkey -> emptyMap()
        is LinkType.OAuth -> mapOf(
            "authorization_code" to authorizationCode,
            "code_verifier" to codeVerifier,
            "state_code" to stateCode
        )
    }

/**
 * The receiver string is sent as the relying_party value.
 */
internal fun String.toPasskeyInitRequestBody() = mapOf("relying_party" to this)

private fun SiweLoginParams.toSiweTransferRequestBody(
    nonce: String,
): Map<String, String> {
    val mapOfRequests = mutableMapOf(
        "address" to walletAddress,
        "message" to message,
        "signature" to signature,
        "chainId" to chainId,
        "nonce" to nonce
    )

    walletClientType?.let { walletClientType ->
        mapOfRequests["walletClientType"] = walletClientType.toString()
    }

    connectorType?.let { connectorType ->
        mapOfRequests["connectorType"] = connectorType
    }

    return mapOfRequests
}

private fun SiwsLoginParams.toSiwsTransferRequestBody(
    nonce: String,
): Map<String, String> {
    val mapOfRequests = mutableMapOf(
        "address" to walletAddress,
        "message" to message,
        "signature" to signature,
        "nonce" to nonce
    )

    walletClientType?.let { walletClientType ->
        mapOfRequests["walletClientType"] = walletClientType.toString()
    }

    connectorType?.let { connectorType ->
        mapOfRequests["connectorType"] = connectorType
    }

    return mapOfRequests
}
