package online.galvivio.runner

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import online.galvivio.runner.net.ButterApi
import online.galvivio.runner.net.LanviraSession
import online.galvivio.runner.net.LanviraWebAuthActivity
import online.galvivio.runner.net.RunnerFcmService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import testing.StandInRunner
import testing.Ui
import testing.signInToApp
import testing.stub
import testing.unique

/** Push token registration, the session refreshed on foreground, the web sign-in's callbacks. */
@RunWith(StandInRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SessionJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun intent(route: String) = Intent(app, MainActivity::class.java).putExtra("demo_route", route)

    @After
    fun longLivedTokens() {
        stub("/stub/token_ttl?seconds=3600")
    }

    @Test
    fun aPushTokenIsRegisteredWithTheServer() {
        signInToApp("session")
        val ui = Ui.start(MainActivity::class.java, intent("settings"))
        val token = unique("fcm-")
        Robolectric.buildService(RunnerFcmService::class.java).create().get().onNewToken(token)
        var devices = ""
        ui.until("the server lists the device") {
            devices = ButterApi.getJson("/api/v1/account/me").getJSONObject("account").getJSONArray("devices").toString()
            token in devices
        }
        assertTrue(devices, "\"token\":\"$token\"" in devices && "\"platform\":\"android\"" in devices)
    }

    @Test
    fun comingToTheForegroundRefreshesAnExpiringSession() {
        stub("/stub/token_ttl?seconds=30") // the SDK renews tokens 60 s ahead, so these always count as expiring
        signInToApp("session")
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent("withdrawals")).setup()
        val ui = Ui(controller.get())
        ui.idle(2000)
        controller.pause().stop()
        val before = LanviraSession.token!!
        Thread.sleep(1100) // a token issued in a later second differs
        controller.restart().start().resume()
        ui.until("the session is refreshed") { LanviraSession.token != before }
        val after = LanviraSession.token!!
        assertNotEquals(before, after)
        assertEquals(200, stub("/api/v1/users/me", after).getInt("status"))
    }

    @Test
    fun theWebSignInPageHandsBackItsTokenAndWhetherItArmed() {
        val ui = Ui.start(MainActivity::class.java, intent("settings"))
        ui.idle(500)
        ui.tap("Export private key")
        val started = shadowOf(ui.activity).nextStartedActivity
        assertEquals(LanviraWebAuthActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra(LanviraWebAuthActivity.EXTRA_EXPORT, false))

        fun page(intent: Intent): Pair<Activity, Any> {
            val a = Robolectric.buildActivity(LanviraWebAuthActivity::class.java, intent).setup().get()
            val content = a.findViewById<ViewGroup>(android.R.id.content)!!
            val web = (content.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
            return a to shadowOf(web).getJavascriptInterface("RunnerLanvira")
        }
        fun call(js: Any, name: String, token: String, sub: String) {
            js.javaClass.getMethod(name, String::class.java, String::class.java).apply { isAccessible = true }.invoke(js, token, sub)
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }

        val (export, exportJs) = page(started)
        call(exportJs, "onToken", " ", "user-1")
        assertFalse(export.isFinishing)
        call(exportJs, "onToken", "tok-1", "user-1")
        assertTrue(export.isFinishing)
        val plain = shadowOf(export)
        assertEquals(Activity.RESULT_OK, plain.resultCode)
        assertEquals("tok-1", plain.resultIntent.getStringExtra(LanviraWebAuthActivity.EXTRA_TOKEN))
        assertEquals("user-1", plain.resultIntent.getStringExtra(LanviraWebAuthActivity.EXTRA_SUB))
        assertFalse(plain.resultIntent.getBooleanExtra(LanviraWebAuthActivity.EXTRA_ARMED, true))

        val (arm, armJs) = page(LanviraWebAuthActivity.intent(app, arm = true))
        call(armJs, "onArmed", "tok-2", "user-2")
        assertTrue(arm.isFinishing)
        assertTrue(shadowOf(arm).resultIntent.getBooleanExtra(LanviraWebAuthActivity.EXTRA_ARMED, false))
        assertEquals("tok-2", shadowOf(arm).resultIntent.getStringExtra(LanviraWebAuthActivity.EXTRA_TOKEN))
    }
}
