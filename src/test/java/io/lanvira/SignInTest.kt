package io.lanvira

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.lanvira.auth.AuthState
import io.lanvira.auth.LinkedAccount
import io.lanvira.auth.customAuth.CustomAuthException
import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.siwe.SiweMessageParams
import io.lanvira.auth.siws.SiwsMessageParams
import io.lanvira.sdk.LoginWithCustomAuthConfig
import io.lanvira.sdk.oAuth.LanviraRedirectActivity
import io.lanvira.wallet.ChainType
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import testing.Eth
import testing.awaitMain
import testing.base58
import testing.b64
import testing.hex
import testing.lastCode
import testing.newLanvira
import testing.personalHash
import testing.unique

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignInTest {
    @Test
    fun smsCodeSignsInWithTheNumberTheCodeWasSentTo() {
        val lanvira = newLanvira()
        val phone = "+1555" + unique("").takeLast(7)
        awaitMain { lanvira.sms.sendCode(phone).getOrThrow() }
        val user = awaitMain { lanvira.sms.loginWithCode(lastCode(phone)) }.getOrThrow()
        assertEquals(listOf(LinkedAccount.PhoneAccount(phone)), user.linkedAccounts)
        assertEquals(AuthState.Authenticated(user), lanvira.authState.value)
    }

    @Test
    fun siweSignsInWithTheWalletsSignatureAndRefusesAnotherKeys() {
        val lanvira = newLanvira()
        val key = BigInteger(1, ByteArray(32).also { SecureRandom().nextBytes(it) })
        val params = SiweMessageParams("runner.example", "https://runner.example", "1", Eth.address(key))
        val message = awaitMain { lanvira.siwe.generateMessage(params) }.getOrThrow()
        val hash = personalHash(message.toByteArray())
        val forged = "0x" + Eth.sign(hash, key + BigInteger.ONE).hex()
        assertTrue(awaitMain { lanvira.siwe.login(message, forged, params) }.isFailure)
        val user = awaitMain { lanvira.siwe.login(message, "0x" + Eth.sign(hash, key).hex(), params) }.getOrThrow()
        val wallet = user.linkedAccounts.single() as LinkedAccount.ExternalWalletAccount
        assertTrue(wallet.address.equals(params.walletAddress, ignoreCase = true))
        assertEquals(ChainType.Ethereum, wallet.chainType)
    }

    @Test
    fun siwsSignsInWithAnEd25519Signature() {
        val lanvira = newLanvira()
        val key = Ed25519PrivateKeyParameters(SecureRandom())
        val params = SiwsMessageParams("runner.example", "https://runner.example", base58(key.generatePublicKey().encoded))
        val message = awaitMain { lanvira.siws.generateMessage(params) }.getOrThrow().toByteArray()
        val sig = Ed25519Signer().run { init(true, key); update(message, 0, message.size); generateSignature() }
        val user = awaitMain { lanvira.siws.login(String(message), b64(sig), params) }.getOrThrow()
        val wallet = user.linkedAccounts.single() as LinkedAccount.ExternalWalletAccount
        assertEquals(params.walletAddress to ChainType.Solana, wallet.address to wallet.chainType)
    }

    @Test
    fun customAuthSignsInWithTheProvidersTokenAndFailsWithoutOne() {
        var token: String? = null
        val lanvira = newLanvira(customAuth = LoginWithCustomAuthConfig { token })
        assertTrue(awaitMain { lanvira.customAuth.loginWithCustomAccessToken() }.exceptionOrNull() is CustomAuthException)
        val sub = unique("ext-")
        token = jwt(JSONObject().put("sub", sub).put("exp", System.currentTimeMillis() / 1000 + 600))
        val user = awaitMain { lanvira.customAuth.loginWithCustomAccessToken() }.getOrThrow()
        assertEquals(sub, (user.linkedAccounts.single() as LinkedAccount.CustomAuth).customUserId)
    }

    @Test
    fun oauthSignsInThroughTheProvidersRedirect() {
        val lanvira = newLanvira()
        val login = CoroutineScope(Dispatchers.IO).async { lanvira.oAuth.login(OAuthProvider.Google, "runnertest") }
        val (activity, url) = startedRedirectActivity()
        // The provider's page answers with a redirect back to the app's scheme, which the app hands to the activity.
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        val back = c.getHeaderField("Location")
        assertTrue(back, back.startsWith("runnertest://"))
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        val user = awaitMain { login.await() }.getOrThrow()
        assertEquals("google-user-1", (user.linkedAccounts.single() as LinkedAccount.GoogleOAuthAccount).subject)
    }

    @Test
    fun anOauthRedirectForAnotherAttemptIsRefused() {
        val lanvira = newLanvira()
        val login = CoroutineScope(Dispatchers.IO).async { lanvira.oAuth.login(OAuthProvider.Discord, "runnertest") }
        val (activity, _) = startedRedirectActivity()
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("runnertest://?lanvira_oauth_code=c&lanvira_oauth_state=other")))
        assertEquals("OAuth state mismatch", awaitMain { login.await() }.exceptionOrNull()?.message)
        assertEquals(AuthState.Unauthenticated, awaitMain { lanvira.getAuthState() })
    }

    @Test
    fun telegramsLoginPageStaysOpenWhenAMailLinkIsTapped() {
        val lanvira = newLanvira()
        val login = CoroutineScope(Dispatchers.IO).async { lanvira.oAuth.login(OAuthProvider.Telegram, "runnertest") }
        val (activity, _) = startedRedirectActivity()
        val page = activity.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val tap = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("mailto:help@example.com")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, tap))
        assertFalse(login.isCompleted)
        activity.destroy()
        assertEquals("OAuth flow cancelled by user", awaitMain { login.await() }.exceptionOrNull()?.message)
    }

    /** Waits for the SDK to start its redirect activity; that activity and the provider URL it was given. */
    private fun startedRedirectActivity(): Pair<ActivityController<LanviraRedirectActivity>, String> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + 20_000
        var started: Intent? = null
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            started = app.nextStartedActivity
            Thread.sleep(5)
        }
        return Robolectric.buildActivity(LanviraRedirectActivity::class.java, started!!).create() to started.getStringExtra("url")!!
    }

    private fun jwt(claims: JSONObject): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        return enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            enc.encodeToString(claims.toString().toByteArray()) + "."
    }
}
