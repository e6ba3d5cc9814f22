package io.lanvira.auth.mfa.api.sms

import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.network.ApiResult

interface SmsMfaRepository {
    suspend fun initialize(phoneNumber: String?, authToken: String, mfaToken: String?): ApiResult<Unit>

    suspend fun enroll(phoneNumber: String, code: String, authToken: String): ApiResult<LanviraUserResponse>

    suspend fun unenroll(authToken: String, mfaToken: String): ApiResult<Unit>

    suspend fun verify(code: String, accessToken: String): ApiResult<MfaVerifyResponse>
}
