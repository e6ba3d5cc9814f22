package io.lanvira.wallet.nativesigner

import io.ktor.http.URLBuilder
import io.ktor.resources.Resource
import io.lanvira.network.ApiResult
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.baseUrl
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

internal interface WalletAuthenticateApi {
    /**
     * Asks the server for the user's authorization key, sealed to [recipientPublicKeyBase64].
     */
    suspend fun authenticate(
        authToken: String,
        recipientPublicKeyBase64: String,
        mfaToken: String?,
    ): ApiResult<WalletAuthenticateResponse>
}

@Serializable
@Resource("wallets/authenticate")
internal object WalletAuthenticateResource

@Serializable
internal data class WalletAuthenticateRequest(
    @SerialName("user_jwt") val authToken: String,
    @SerialName("encryption_type") val encryptionType: String,
    @SerialName("recipient_public_key") val recipientPublicKeyBase64: String,
)

/**
 * The authorization key sealed with HPKE; both values are Base64-encoded.
 */
@Serializable
internal data class EncryptedAuthorizationKey(
    @SerialName("encapsulated_key") val encapsulatedKey: String,
    val ciphertext: String,
)

/**
 * The origin (scheme, host and port) of the environment's API, as sent in the Origin header.
 */
internal fun originUrl(environment: LanviraEnvironment): String =
    URLBuilder(environment.baseUrl()).apply {
        pathSegments = emptyList()
        parameters.clear()
        fragment = ""
    }.buildString().removeSuffix("/")
