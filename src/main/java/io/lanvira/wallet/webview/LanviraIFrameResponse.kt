package io.lanvira.wallet.webview

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A failed reply from the web view wallet page.
 */
@Serializable
data class LanviraIFrameErrorResponse(
    val id: String? = null,
    val event: LanviraEventType? = null,
    val error: Error,
) {
    @Serializable
    data class Error(
        val type: String,
        val message: String,
    )
}

/**
 * A successful reply from the web view wallet page, one type per event.
 */
sealed interface LanviraIFrameSuccessResponse {
    val id: String

    @Serializable
    data class IFrameReadyResponse(override val id: String) : LanviraIFrameSuccessResponse

    @Serializable
    data class CreateEthereumWalletResponse(
        override val id: String,
        val data: AddressData,
    ) : LanviraIFrameSuccessResponse

    @Serializable
    data class CreateSolanaWalletResponse(
        override val id: String,
        val data: Data,
    ) : LanviraIFrameSuccessResponse {
        @Serializable
        data class Data(@SerialName("public_key") val publicKey: String)
    }

    @Serializable
    data class CreateAdditionalWalletResponse(
        override val id: String,
        val data: AddressData,
    ) : LanviraIFrameSuccessResponse

    @Serializable
    data class ConnectWalletResponse(
        override val id: String,
        val data: Data,
    ) : LanviraIFrameSuccessResponse {
        @Serializable
        data class Data(@SerialName("entropy_id") val entropyId: String)
    }

    @Serializable
    data class RecoverWalletResponse(override val id: String) : LanviraIFrameSuccessResponse

    @Serializable
    data class WalletRpcResponse<T>(
        override val id: String,
        val data: Data<T>,
    ) : LanviraIFrameSuccessResponse {
        @Serializable
        data class Data<T>(val response: Response<T>)

        @Serializable
        data class Response<T>(
            val method: String,
            val data: T,
        )
    }

    @Serializable
    data class UserSignerSignResponse(
        override val id: String,
        val data: Data,
    ) : LanviraIFrameSuccessResponse {
        @Serializable
        data class Data(
            @Serializable(with = Base64ByteArraySerializer::class)
            val signature: ByteArray,
        )
    }

    @Serializable
    data class SetMfaTokenResponse(override val id: String) : LanviraIFrameSuccessResponse

    @Serializable
    data class ClearMfaResponse(override val id: String) : LanviraIFrameSuccessResponse

    @Serializable
    data class DelegateWalletsResponse(override val id: String) : LanviraIFrameSuccessResponse

    @Serializable
    data class AddressData(val address: String)
}

@Serializable
data class SolanaSignMessageResponseData(
    val signature: String,
)

@Serializable
data class SolanaSignTransactionResponseData(
    @SerialName("signed_transaction") val signedTransaction: String,
)
