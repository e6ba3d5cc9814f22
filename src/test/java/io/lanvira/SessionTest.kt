package io.lanvira

import android.app.Application
import io.lanvira.auth.AuthState
import io.lanvira.sdk.LoginWithCustomAuthConfig
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.StandIns
import testing.awaitMain
import testing.newLanvira
import testing.signIn
import testing.stub
import testing.unique

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionTest {
    /** Access tokens that live 30 s count as expired to the SDK (it renews them 60 s ahead). */
    private fun shortLivedTokens() = stub("/stub/token_ttl?seconds=30")

    @After
    fun longLivedTokens() {
        stub("/stub/token_ttl?seconds=3600")
    }

    @Test
    fun anExpiringAccessTokenIsRefreshedAndLogoutEndsTheSession() {
        shortLivedTokens()
        val lanvira = newLanvira()
        val user = signIn(lanvira)
        val first = awaitMain { user.getAccessToken() }.getOrThrow()
        Thread.sleep(1100) // a token issued in a later second differs
        val second = awaitMain { user.getAccessToken() }.getOrThrow()
        assertNotEquals(first, second)
        assertEquals(200, stub("/api/v1/users/me", second).getInt("status"))
        awaitMain { lanvira.logout() }
        assertEquals(AuthState.Unauthenticated, lanvira.authState.value)
        assertEquals(401, stub("/api/v1/users/me", second).getInt("status"))
    }

    @Test
    fun aRefreshTheServerRejectsSignsTheUserOut() {
        shortLivedTokens()
        val lanvira = newLanvira()
        val user = signIn(lanvira)
        val token = awaitMain { user.getAccessToken() }.getOrThrow()
        val c = URL(StandIns.signIn + "/api/v1/sessions/logout").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(200, c.responseCode)
        assertTrue(awaitMain { user.getAccessToken() }.isFailure)
        assertEquals(AuthState.Unauthenticated, lanvira.authState.value)
    }

    @Test
    fun aCustomAuthSessionIsRenewedFromTheTokenProviderAndEndsWhenItHasNone() {
        shortLivedTokens()
        val sub = unique("ext-")
        var token: String? = unsignedJwt(sub)
        var asked = 0
        val lanvira = newLanvira(customAuth = LoginWithCustomAuthConfig { asked++; token })
        val user = awaitMain { lanvira.customAuth.loginWithCustomAccessToken() }.getOrThrow()
        awaitMain { user.getAccessToken() }.getOrThrow()
        assertEquals(2, asked)
        token = null
        assertTrue(awaitMain { user.getAccessToken() }.isFailure)
        assertEquals(AuthState.Unauthenticated, lanvira.authState.value)
    }

    private fun unsignedJwt(sub: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        return enc.encodeToString("""{"alg":"none"}""".toByteArray()) + "." +
            enc.encodeToString(JSONObject().put("sub", sub).toString().toByteArray()) + "."
    }
}
