package io.lanvira.auth.sms

import io.lanvira.auth.LanviraUser

/**
 * Every call reports its outcome as a Result. loginWithCode is the only method that can omit the
 * phone number. It relies on a number remembered from an earlier successful sendCode, so that
 * fallback exists only on the same instance that sent the code.
 */
interface LoginWithSms {

    /**
     * Request an OTP code be sent via sms to the specified [phoneNumber].
     *
     * @param phoneNumber The phone number to send the otp to.
     */
    suspend fun sendCode(phoneNumber: String): Result<Unit>

    /**
     * Log in using the OTP [code] sent to [phoneNumber].
     *
     * If no phone number is specified then one will be chosen if [sendCode] was successfully called.
     *
     * @param code The otp code received via sms
     * @param phoneNumber The phone number the code was sent to.
     */
    suspend fun loginWithCode(code: String, phoneNumber: String? = null): Result<LanviraUser>

    /**
     * Link an account using a phone number.
     *
     * @param code The otp code received via sms
     * @param phoneNumber The new phone number to link.
     */
    suspend fun linkWithCode(code: String, phoneNumber: String): Result<LanviraUser>

    /**
     * Update an existing linked phone number.
     *
     * @param code The otp code received via sms
     * @param phoneNumber The new phone number to receive the otp code.
     */
    suspend fun updateWithCode(code: String, phoneNumber: String): Result<Unit>

    /**
     * Unlink an existing phone number from an authenticated user.
     *
     * @param phoneNumber The phone number to remove.
     */
    suspend fun unlink(phoneNumber: String): Result<LanviraUser>

    /**
     * Transfer a linked phone number to the current user.
     *
     * @param nonce The nonce for the transfer.
     * @param code The otp code received via sms.
     * @param phoneNumber The phone number to transfer.
     */
    suspend fun transferWithCode(nonce: String, code: String, phoneNumber: String): Result<LanviraUser>
}
