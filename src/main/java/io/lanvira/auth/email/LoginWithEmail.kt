package io.lanvira.auth.email

import io.lanvira.auth.LanviraUser

/**
 * Email authentication interface for Lanvira SDK.
 *
 * Allowed methods:
 * - [sendCode] - Send OTP verification code to the provided email address
 * - [loginWithCode] - Log the user into an existing account with the OTP verification code sent to their email
 * - [linkWithCode] - Link an email address to an authenticated user with the OTP verification code sent to the email
 * - [unlink] - Unlink the provided email from the authenticated user
 * - [transferWithCode] - Transfers the provided email from one currently authenticated user to another
 * - [updateWithCode] - Update an email address to an authenticated user with the OTP verification code sent to the email
 */
public interface LoginWithEmail {

    /**
     * Send OTP verification code to the provided email address.
     */
    public suspend fun sendCode(email: String): Result<Unit>

    /**
     * Log the user into an existing account with the OTP verification code sent to their email.
     */
    public suspend fun loginWithCode(code: String, email: String? = null): Result<LanviraUser>

    /**
     * Link an email address to an authenticated user with the OTP verification code sent to the email.
     */
    public suspend fun linkWithCode(code: String, email: String? = null): Result<LanviraUser>

    /**
     * Unlink the provided email from the authenticated user.
     */
    public suspend fun unlink(email: String): Result<LanviraUser>

    /**
     * Transfers the provided email from one currently authenticated user to another.
     */
    public suspend fun transferWithCode(nonce: String, code: String, email: String): Result<LanviraUser>

    /**
     * Update an email address to an authenticated user with the OTP verification code sent to the email.
     */
    public suspend fun updateWithCode(code: String, email: String): Result<Unit>
}
