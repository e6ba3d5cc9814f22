package io.lanvira.auth.passkey

import kotlinx.serialization.json.JsonElement

/**
 * Converts the backend's registration options to the WebAuthn shape the passkey provider takes.
 */
internal fun ApiRegistrationOptions.toNative(): RegistrationOptions =
    RegistrationOptions(
        challenge = challenge,
        rp = RelyingPartyInfo(id = rp.id, name = rp.name),
        user = UserInfo(id = user.id, name = user.name, displayName = user.displayName),
        pubKeyCredParams = pubKeyCredParams.map { PubKeyCredParam(type = it.type, alg = it.alg) },
        timeout = timeout,
        authenticatorSelection = authenticatorSelection?.let {
            AuthenticatorSelection(
                authenticatorAttachment = it.authenticatorAttachment,
                requireResidentKey = it.requireResidentKey,
                residentKey = it.residentKey,
                userVerification = it.userVerification,
            )
        },
        excludeCredentials = excludeCredentials?.map { it.toNative() },
        attestation = attestation,
    )

internal fun ApiAuthenticationOptions.toNative(): AuthenticationOptions =
    AuthenticationOptions(
        challenge = challenge,
        rpId = rpId,
        timeout = timeout,
        userVerification = userVerification,
        allowCredentials = allowCredentials?.map { it.toNative() },
    )

private fun ApiCredentialDescriptor.toNative(): CredentialDescriptor =
    CredentialDescriptor(id = id, type = type, transports = transports)

internal fun PasskeyRegistrationResponse.toApiFormat(): ApiPasskeyRegistrationCredential =
    ApiPasskeyRegistrationCredential(
        id = id,
        rawId = rawId,
        type = type,
        response = ApiAuthenticatorAttestationResponse(
            clientDataJSON = response.clientDataJSON,
            attestationObject = response.attestationObject,
            transports = response.transports,
            publicKeyAlgorithm = response.publicKeyAlgorithm,
            publicKey = response.publicKey,
            authenticatorData = response.authenticatorData,
        ),
        authenticatorAttachment = authenticatorAttachment,
        clientExtensionResults = clientExtensionResults.toApiFormat(),
    )

internal fun PasskeyAuthenticationResponse.toApiFormat(): ApiPasskeyAuthenticationCredential =
    ApiPasskeyAuthenticationCredential(
        id = id,
        rawId = rawId,
        type = type,
        response = ApiAuthenticatorAssertionResponse(
            clientDataJSON = response.clientDataJSON,
            authenticatorData = response.authenticatorData,
            signature = response.signature,
            userHandle = response.userHandle,
        ),
        authenticatorAttachment = authenticatorAttachment,
        clientExtensionResults = clientExtensionResults.toApiFormat(),
    )

/**
 * Extension results come from the provider with WebAuthn names (appid, credProps, hmacCreateSecret).
 */
private fun Map<String, JsonElement>.toApiFormat(): ApiClientExtensionResults =
    ApiClientExtensionResults(
        appId = this["appid"],
        credProps = this["credProps"],
        hmacCreateSecret = this["hmacCreateSecret"],
    )
