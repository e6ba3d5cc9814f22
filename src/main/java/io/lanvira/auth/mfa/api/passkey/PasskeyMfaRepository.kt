package io.lanvira.auth.mfa.api.passkey

import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.PasskeyAuthenticationResponse
import io.lanvira.network.ApiResult

internal interface PasskeyMfaRepository {
    suspend fun initialize(relyingParty: String, accessToken: String): ApiResult<AuthenticationOptions>

    suspend fun enroll(
        credentialIds: List<String>,
        removeForLogin: Boolean,
        accessToken: String,
        mfaToken: String?,
    ): ApiResult<Unit>

    suspend fun verify(
        credentialResponse: PasskeyAuthenticationResponse,
        relyingParty: String,
        accessToken: String,
    ): ApiResult<MfaVerifyResponse>
}
