package io.lanvira.auth

import io.lanvira.auth.internal.InternalLanviraUser
import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.oAuth.OAuthInitRequest
import io.lanvira.auth.oAuth.OAuthInitResponse
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.RegistrationOptions
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.siwe.InternalSiweMessage
import io.lanvira.auth.siws.InternalSiwsMessage
import io.lanvira.network.ApiResult

/**
 * Main auth interface
 */
internal interface AuthRepository {
    /**
     * Request a new session from another authentication.
     *
     * @param loginType the login to perform
     * @return a new auth session
     */
    suspend fun authenticate(loginType: LoginType): ApiResult<AuthSessionResponse>

    /**
     * Request OAuth info, either for login, link or update.
     *
     * @param oAuthInitRequest includes the provider, single-use token and code verifier
     * @param authToken optional token used for link or update
     * @return OAuth url
     */
    suspend fun generateOAuthUrl(
        oAuthInitRequest: OAuthInitRequest,
        authToken: String? = null,
    ): ApiResult<OAuthInitResponse>

    /**
     * Send an OTP code request.
     *
     * @param otpRequestType the target of the OTP, either email or sms
     * @return result of the API call
     */
    suspend fun sendOtp(otpRequestType: OtpRequestType): ApiResult<Unit>

    /**
     * Retrieves a [RegistrationOptions] for a signup passkey request
     *
     * @param relyingParty
     */
    suspend fun generatePasskeySignupOptions(relyingParty: String): ApiResult<RegistrationOptions>

    /**
     * Retrieves a [AuthenticationOptions] for a login passkey request
     *
     * @param relyingParty
     */
    suspend fun generatePasskeyAuthenticationOptions(relyingParty: String): ApiResult<AuthenticationOptions>

    /**
     * Generates [RegistrationOptions] needed for initiating passkey link
     *
     * @param relyingParty
     */
    suspend fun generatePasskeyLinkOptions(relyingParty: String, authToken: String): ApiResult<RegistrationOptions>

    /**
     * Generate a Siwe message used for SIWE authentication.
     *
     * @param walletAddress the wallet address to initiate login with
     * @return requested SIWE message
     */
    suspend fun generateSiweMessage(walletAddress: String): ApiResult<InternalSiweMessage>

    /**
     * Generate a Siws message used for SIWS authentication.
     *
     * @param walletAddress the wallet address to initiate login with
     * @return requested SIWS message
     */
    suspend fun generateSiwsMessage(walletAddress: String): ApiResult<InternalSiwsMessage>

    /**
     * Link a new authentication to an existing session.
     *
     * @param linkType the link to perform
     * @param authToken the token used for authentication
     * @return the current user
     */
    suspend fun link(
        linkType: LinkType,
        authToken: String,
    ): ApiResult<InternalLanviraUser>

    /**
     * For account transfer confirmation
     *
     * @param transferType the [TransferType] needed to transfer and link an account
     * @param authToken the token used to authenticate
     */
    suspend fun transfer(transferType: TransferType, authToken: String): ApiResult<InternalLanviraUser>

    /**
     * Unlink an account from a user.
     *
     * @param accountType the account to unlink
     * @param authToken for authentication
     * @param mfaToken optional MFA token to unlink an account when MFA is enabled
     * @return the current user
     */
    suspend fun unlink(
        accountType: UnlinkAccountType,
        authToken: String,
        mfaToken: String? = null,
    ): ApiResult<InternalLanviraUser>

    /**
     * Unlink a passkey with credential id from a user.
     *
     * @param credentialId base64 URL encoded passkey credential ID
     * @param removeAsMfa whether the MFA method should be updated
     * @param authToken for authentication
     * @param mfaToken MFA token to unlink an account when MFA is enabled
     * @return the current user
     */
    suspend fun unlinkPasskey(
        credentialId: String,
        removeAsMfa: Boolean,
        authToken: String,
        mfaToken: String?,
    ): ApiResult<InternalLanviraUser>

    /**
     * Update account information.
     *
     * @param accountType  the new account
     * @param authToken   for authentication
     * @return result of the API call
     */
    suspend fun update(accountType: UpdateAccountType, authToken: String): ApiResult<InternalLanviraUser>

    /**
     * Refresh a user's session, while keeping the user up to date as well
     *
     * @param authToken for authentication
     * @param refreshToken the refresh token of the session
     * @param currentLoginMethod
     * @return user's auth session response
     */
    suspend fun refreshSession(
        authToken: String,
        refreshToken: String,
        currentLoginMethod: LoginMethod,
    ): ApiResult<AuthSessionResponse>

    /**
     * Refresh the cached LanviraUser information with the API service
     *
     * @param authToken for authentication
     * @return refreshed user result
     */
    suspend fun refreshUser(authToken: String): ApiResult<RefreshUserResult>

    /**
     * Logs a user out of the session in the backend
     *
     * @param accessToken the user's access token
     */
    suspend fun logoutSession(accessToken: String): ApiResult<Unit>
}
