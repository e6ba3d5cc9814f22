package online.galvivio.runner

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import io.lanvira.sdk.Lanvira
import io.lanvira.sdk.oAuth.LanviraRedirectActivity
import java.net.HttpURLConnection
import java.net.URL
import online.galvivio.runner.net.ButterApi
import online.galvivio.runner.net.LanviraSession
import online.galvivio.runner.net.RunnerFcmService
import online.galvivio.runner.net.StashGrant
import online.galvivio.runner.net.WakePerms
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.StandInRunner
import testing.StandIns
import testing.Ui
import testing.awaitMain
import testing.lastCode
import testing.stub
import testing.unique

/** The onboarding jobs, each from MainActivity against both stand-ins. */
@RunWith(StandInRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class OnboardingJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun start(vararg extras: Pair<String, String>): Ui =
        open(Intent(app, MainActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } })

    /** Starts MainActivity and lets its first frames draw. */
    private fun open(intent: Intent): Ui = Ui.start(MainActivity::class.java, intent).also { it.idle(300) }

    /** Types into the [index]th editable field of the screen. */
    private fun Ui.typeInto(index: Int, value: String) {
        nodes().filter { SemanticsActions.SetText in it.config }[index].config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    private fun Ui.waitGone(text: String) = until("\"$text\" off the screen") { !has(text) }

    @Test
    fun bootThenHowItWorksAfterAnInviteCodeAndUsedDeadOrTooManyCodesAreRefused() {
        val boot = start()
        boot.waitFor("RUNNER TERMINAL")
        boot.waitFor("SNIFFING")
        boot.waitGone("RUNNER TERMINAL")

        // Somebody else redeems the code first.
        (URL(StandIns.appServer + "/api/v1/gate/redeem").openConnection() as HttpURLConnection).run {
            doOutput = true; setRequestProperty("Content-Type", "application/json")
            outputStream.write("""{"code":"RATRACE"}""".toByteArray()); assertEquals(200, responseCode)
        }
        val ui = start("demo_route" to "code")
        ui.waitFor("GOT A\nCODE?")
        ui.typeInto(0, "ratrace")
        ui.tap("UNLOCK")
        ui.waitFor("SOMEBODY GOT THERE FIRST")
        ui.typeInto(0, "CHEESE1")
        ui.tap("UNLOCK")
        ui.waitFor("WE SNIFF.")
        assertTrue(ButterApi.hasGateCookie() && ButterApi.getJson("/api/v1/gate/status").getBoolean("ok"))
        ui.tap("LET ME IN")
        ui.waitFor("SEND CODE")

        // An unknown code is dead; five misses within a minute and the gate asks to wait.
        val gate = start("demo_route" to "code")
        gate.typeInto(0, "ZZZZZZZ")
        gate.tap("UNLOCK")
        gate.waitFor("THAT CODE IS DEAD")
        repeat(4) { if (!gate.has("TOO MANY TRIES")) { gate.typeInto(0, "ZZZZZZZ"); gate.tap("UNLOCK"); gate.idle(500) } }
        gate.waitFor("TOO MANY TRIES — WAIT")
    }

    @Test
    fun signInByEmailCodeRefusesAWrongCode() {
        val ui = start("demo_route" to "signIn")
        val email = unique("mail") + "@example.test"
        ui.typeInto(0, email)
        ui.tap("SEND CODE")
        ui.waitFor("CODE SENT")
        ui.typeInto(1, "000000")
        ui.tap("VERIFY")
        ui.waitFor("nvalid")
        assertFalse(ui.has("NAME YOUR RAT"))
        ui.typeInto(1, lastCode(email))
        ui.tap("VERIFY")
        ui.waitFor("NAME YOUR RAT")
        assertTrue(stub("/api/v1/users/me", LanviraSession.token).toString().contains(email))
    }

    @Test
    fun googleSignInGoesOutToTheProviderAndComesBack() {
        val ui = start("demo_route" to "signIn")
        ui.tap("CONTINUE WITH GOOGLE")
        var started: Intent? = null
        val end = System.currentTimeMillis() + 15_000
        while (started?.component?.className != LanviraRedirectActivity::class.java.name && System.currentTimeMillis() < end) {
            ui.idle(20)
            started = shadowOf(app).nextStartedActivity
        }
        val c = URL(checkNotNull(started) { ui.texts().toString() }.getStringExtra("url")).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        val back = c.getHeaderField("Location")
        assertTrue(back, back.startsWith("galvivio://"))
        Robolectric.buildActivity(LanviraRedirectActivity::class.java, started).create()
            .newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        ui.waitFor("NAME YOUR RAT")
        assertTrue(LanviraSession.token.orEmpty().isNotBlank())
    }

    @Test
    fun pickARatFeedTheStashAndGrantOneTap() {
        val email = unique("rat") + "@example.test"
        awaitMain { LanviraSession.sendEmailCode(email).getOrThrow() }
        awaitMain { LanviraSession.loginEmail(email, lastCode(email)) }.getOrThrow()

        val ui = start("demo_route" to "makeRat")
        ui.waitFor("NAME YOUR RAT")
        ui.typeInto(0, "runner")
        ui.waitFor("TAKEN. TRY ANOTHER.")
        val handle = unique("rat_").take(16)
        ui.typeInto(0, handle)
        ui.idle(600)
        ui.tap("CLAIM IT")
        ui.waitFor("FEED THE STASH")
        val me = ButterApi.getJson("/api/v1/account/me").getJSONObject("account")
        assertEquals(handle, me.getString("handle"))
        val address = me.getJSONArray("wallets").getJSONObject(0).getString("address")
        ui.waitFor(address)
        assertFalse(ui.has("NO WALLET YET") || ui.has("QR UNAVAILABLE"))
        // Coin sent to the address from outside lands on a refresh, and the grant card follows.
        assertEquals(200, StandIns.control("stub/deposit", JSONObject().put("address", address).put("amount", 0.25)))
        ui.tap("TAP TO REFRESH")
        ui.waitFor("+0.2500 LANDED")
        ui.waitFor("GRANT · ENTER THE PIT")

        // Signed in but without a wallet, the grant asks to sign in again; with one, the signer lands on it.
        val refused = awaitMain { StashGrant.run(true) {} }
        assertEquals(StashGrant.Outcome(false, null, "Sign in with Google or email in the app, then tap GRANT again"), refused)
        val sdk = LanviraSession::class.java.getDeclaredField("sdk").apply { isAccessible = true }.get(LanviraSession) as Lanvira
        val wallet = awaitMain { sdk.getUser()!!.createSolanaWallet() }.getOrThrow()
        // In the stash, with funds there (the stand-in's opening balance), the grant card grants one-tap.
        val stash = start("demo_route" to "deposit")
        stash.tap("GRANT · ENTER THE PIT")
        stash.waitFor("GRANT OK")
        assertTrue(LanviraSession.isArmed("solana"))
        val signers = stub("/api/v1/wallets/${wallet.id}", LanviraSession.token).getJSONArray("additional_signers")
        assertEquals(System.getProperty("runner.lanvira.signerId"), signers.getJSONObject(0).getString("signer_id"))
    }

    @Test
    fun wakePermissionsWalkThroughTicksOffNotifications() {
        val ui = start("demo_route" to "wake")
        ui.waitFor("LET THE RAT WAKE YOU")
        ui.tap("TRY AGAIN")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Notifications tick off; full-screen intents are next (Robolectric can't grant them).
        ui.waitGone("LET IT SQUEAK")
        ui.waitFor("LET IT RING")
        ui.tap("TRY AGAIN")
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)
        ui.tap("NOT NOW")
        assertFalse(WakePerms.shouldPresent(app, WakePerms.detect(app)))
    }

    @Test
    fun aPitCardPushWakesTheNewRunnerTakeover() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val offer = ButterApi.getJson("/api/v1/runner/offers").getJSONArray("cards").getJSONObject(0)
        val msg = RemoteMessage.Builder("runner@fcm").addData("kind", "pit_card_new").addData("offer_id", offer.getString("id"))
            .addData("mint", offer.getString("mint")).addData("symbol", offer.getString("symbol")).addData("seconds_left", "90").build()
        Robolectric.setupService(RunnerFcmService::class.java).onMessageReceived(msg)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(nm).allNotifications.single()
        val wake = shadowOf(posted.fullScreenIntent).savedIntent
        assertEquals(offer.getString("id"), wake.getStringExtra("wake_offer_id"))
        // Tapped while the app shows the pit: the notification's intent reaches the running activity.
        val ui = start("demo_route" to "pit")
        ui.waitFor("RATS RACING")
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(ui.activity, wake)
        ui.waitFor("LET IT GO")
        ui.waitFor(offer.getString("symbol").uppercase())
    }
}
