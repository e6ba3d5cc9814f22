package io.lanvira

import android.app.Application
import io.lanvira.auth.AuthState
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.sdk.Lanvira
import io.lanvira.sdk.LanviraConfig
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testing.StandIns
import testing.awaitMain

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EmailSignInTest {
    @Test
    fun emailCodeSignsInAndAWrongCodeIsRefused() {
        StandIns.use()
        val lanvira = Lanvira.init(RuntimeEnvironment.getApplication(), LanviraConfig("app-1", "client-1", LanviraLogLevel.NONE))
        assertEquals(AuthState.Unauthenticated, awaitMain { lanvira.getAuthState() })
        awaitMain { lanvira.email.sendCode("ana@example.test").getOrThrow() }
        assertTrue(awaitMain { lanvira.email.loginWithCode("000000x", "ana@example.test") }.isFailure)
        val code = JSONObject(URL("${StandIns.signIn}/stub/last_code?to=ana@example.test").readText()).getString("code")
        val user = awaitMain { lanvira.email.loginWithCode(code, "ana@example.test") }.getOrThrow()
        assertEquals(AuthState.Authenticated(user), lanvira.authState.value)
    }
}
