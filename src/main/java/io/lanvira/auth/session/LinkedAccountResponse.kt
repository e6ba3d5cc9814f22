package io.lanvira.auth.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface LinkedAccountResponse {
  /**
   * A wallet linked to the authenticated user. Only address must be non-null. isLanviraWallet needs
   * exact, case-sensitive matches on both walletClientType and connectorType, so it is false
   * whenever either one is null.
   */
  @SerialName("wallet")
  @Serializable
  data class WalletAccount(
    @SerialName("id") val id: String?,
    @SerialName("address") val address: String,
    @SerialName("chain_id") val chainId: String?,
    @SerialName("chain_type") val chainType: String?,
    @SerialName("wallet_client_type") val walletClientType: String?,
    @SerialName("connector_type") val connectorType: String?,
    @SerialName("recovery_method") val recoveryMethod: String?,
    @SerialName("wallet_index") val hdWalletIndex: Int?,
    @SerialName("first_verified_at") val firstVerifiedAt: Int?,
    @SerialName("latest_verified_at") val latestVerifiedAt: Int?,
    @SerialName("imported") val imported: Boolean?,
  ) : LinkedAccountResponse {
    // Returns true if this wallet is an embedded wallet created through Lanvira.
    val isLanviraWallet: Boolean
      get() = walletClientType == "lanvira" && connectorType == "embedded"
  }

  // Represents an email address associated with the authenticated user.
  @SerialName("email")
  @Serializable
  data class EmailAddressAccount(
    @SerialName("address") val emailAddress: String,
  ) : LinkedAccountResponse

  // Represents a phone number associated with the authenticated user.
  @SerialName("phone")
  @Serializable
  data class PhoneNumberAccount(
    @SerialName("phoneNumber") val phoneNumber: String,
  ) : LinkedAccountResponse

  // Represents a passkey associated with the authenticated user.
  @SerialName("passkey")
  @Serializable
  data class PasskeyAccount(
    @SerialName("credential_id") val credentialId: String,
    @SerialName("authenticator_name") val authenticatorName: String?,
    @SerialName("created_with_browser") val createdWithBrowser: String?,
    @SerialName("created_with_os") val createdWithOs: String?,
    @SerialName("created_with_device") val createdWithDevice: String?,
    @SerialName("public_key") val publicKey: String?,
    @SerialName("enrolled_in_mfa") val enrolledInMfa: Boolean,
    @SerialName("verified_at") val verifiedAt: Long,
    @SerialName("first_verified_at") val firstVerifiedAt: Long?,
    @SerialName("latest_verified_at") val latestVerifiedAt: Long?,
  ) : LinkedAccountResponse

  // Represents a Google account associated with the authenticated user.
  @SerialName("google_oauth")
  @Serializable
  data class GoogleOAuthAccount(
    val subject: String,
    val email: String,
    val name: String?,
    @SerialName("first_verified_at") val firstVerifiedAt: Int?,
    @SerialName("latest_verified_at") val latestVerifiedAt: Int?,
  ) : LinkedAccountResponse

  // Represents a Discord account associated with the authenticated user.
  @SerialName("discord_oauth")
  @Serializable
  data class DiscordOAuthAccount(
    val subject: String,
    val username: String,
    val email: String?,
    @SerialName("first_verified_at") val firstVerifiedAt: Int?,
    @SerialName("latest_verified_at") val latestVerifiedAt: Int?,
  ) : LinkedAccountResponse

  // Represents a Twitter account associated with the authenticated user.
  @SerialName("twitter_oauth")
  @Serializable
  data class TwitterOAuthAccount(
    val subject: String,
    val username: String,
    val name: String?,
    val email: String?,
    @SerialName("profile_picture_url") val profilePictureUrl: String?,
    @SerialName("first_verified_at") val firstVerifiedAt: Int?,
    @SerialName("latest_verified_at") val latestVerifiedAt: Int?,
  ) : LinkedAccountResponse

  // Represents a Telegram account associated with the authenticated user.
  @SerialName("telegram")
  @Serializable
  data class TelegramAccount(
    @SerialName("telegram_user_id") val telegramUserId: String,
    @SerialName("first_name") val firstName: String?,
    @SerialName("last_name") val lastName: String?,
    val username: String?,
    @SerialName("photo_url") val photoUrl: String?,
    @SerialName("first_verified_at") val firstVerifiedAt: Int?,
    @SerialName("latest_verified_at") val latestVerifiedAt: Int?,
  ) : LinkedAccountResponse

  /**
   * An account linked through custom authentication, identified by customUserId alone; its
   * verification timestamps may be null.
   */
  @SerialName("custom_auth")
  @Serializable
  data class CustomAuth(
    @SerialName("custom_user_id") val customUserId: String,
    @SerialName("first_verified_at") val firstVerifiedAt: Int?,
    @SerialName("latest_verified_at") val latestVerifiedAt: Int?,
  ) : LinkedAccountResponse

  /**
   * Chosen only when the discriminator value is the literal "unknown". Type names not listed in
   * this interface do not map to this class by themselves.
   */
  @SerialName("unknown")
  @Serializable
  data class UnknownAccount(
    val type: String,
  ) : LinkedAccountResponse
}
