package io.lanvira.auth.mfa.api.totp

import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.network.ApiResult

internal interface TotpMfaRepository {
    suspend fun initialize(accessToken: String, mfaToken: String?): ApiResult<TotpInitResponse>

    suspend fun enroll(code: String, accessToken: String): ApiResult<LanviraUserResponse>

    suspend fun unenroll(accessToken: String, mfaToken: String): ApiResult<Unit>

    suspend fun verify(code: String, accessToken: String): ApiResult<MfaVerifyResponse>
}
