/*
 * Signs a byte message through the web view's user signer, using the access token from an
 * authenticated session, and returns the signature as a Base64 string.
 */
package io.lanvira.wallet.webview

import io.lanvira.auth.LanviraAuth
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealUserSigner(
    private val webViewHandler: WebViewHandler,
    private val lanviraAuth: LanviraAuth,
) : UserSigner {
    override suspend fun signature(message: ByteArray): Result<String> {
        return lanviraAuth.ensureAuthenticated { session ->
            val accessToken = session.accessToken

            val response = webViewHandler.signWithUserSigner(accessToken, message)

            // An error becomes a failed Result carrying its message, while a Success value is cast
            // to the sign response type, so a Success holding any other type makes the cast throw.
            when (response) {
                is IFrameResponse.Error -> Result.failure(Exception("Failed to sign message: ${response.message}"))

                is IFrameResponse.Success -> {
                    (response.value as LanviraIFrameSuccessResponse.UserSignerSignResponse).let {
                        val signature = it.data.signature
                        // The default Base64 encoder from kotlin.io.encoding needs this opt-in.
                        @OptIn(ExperimentalEncodingApi::class)
                        Result.success(Base64.encode(signature))
                    }
                }
            }
        }
    }
}
