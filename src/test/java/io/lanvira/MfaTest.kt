package io.lanvira

import android.app.Application
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.MfaMethod
import io.lanvira.auth.mfa.MfaConfig
import java.net.URLEncoder
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.awaitMain
import testing.lastCode
import testing.newLanvira
import testing.signIn
import testing.stub
import testing.unique

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MfaTest {
    private fun phone() = "+1555" + unique("").takeLast(7)

    @Test
    fun smsIsEnrolledVerifiedAndUnenrolledAndAWrongCodeIsRefused() {
        val user = signIn(newLanvira())
        val phone = phone()
        awaitMain { user.mfa.sms.enroll.sendCode(phone).getOrThrow() }
        awaitMain { user.mfa.sms.enroll.submit(lastCode(phone), phone) }.getOrThrow()
        assertTrue(user.mfaMethods.single() is MfaMethod.Sms)
        awaitMain { user.mfa.sms.verify.sendCode().getOrThrow() }
        assertTrue(awaitMain { user.mfa.sms.verify.submit("000000") }.isFailure)
        awaitMain { user.mfa.sms.verify.submit(lastCode(phone)) }.getOrThrow()
        awaitMain { user.mfa.sms.unenroll() }.getOrThrow()
        assertEquals(emptyList<MfaMethod>(), user.mfaMethods)
    }

    @Test
    fun totpIsEnrolledVerifiedAndUnenrolled() {
        val user = signIn(newLanvira())
        val secret = awaitMain { user.mfa.totp.enroll.generateSecret() }.getOrThrow()
        assertTrue(secret.authUrl.startsWith("otpauth://totp/"))
        val code = { stub("/stub/totp?secret=" + URLEncoder.encode(secret.secret, "UTF-8")).getString("code") }
        awaitMain { user.mfa.totp.enroll.submit(code()) }.getOrThrow()
        assertTrue(user.mfaMethods.single() is MfaMethod.Totp)
        awaitMain { user.mfa.totp.verify.submit(code()) }.getOrThrow()
        // The user that unenrolling hands back no longer reports TOTP.
        assertEquals(emptyList<MfaMethod>(), awaitMain { user.mfa.totp.unenroll() }.getOrThrow().mfaMethods)
    }

    @Test
    fun anMfaGatedCallPromptsTheAppAndIsRetriedAfterVerificationOrFailsWithItsError() {
        var prompts = 0
        var verify: suspend () -> Throwable? = { null }
        lateinit var resume: (Throwable?) -> Unit
        // The app's prompt: verify (after the SDK starts waiting), then resume the blocked call.
        val lanvira = newLanvira(mfa = MfaConfig({ prompts++; CoroutineScope(Dispatchers.IO).launch { delay(300); resume(verify()) } }, 10.seconds))
        resume = { lanvira.mfa.resumeBlockedActions(it) }
        val user = signIn(lanvira)
        val phone = phone()
        awaitMain { user.mfa.sms.enroll.sendCode(phone).getOrThrow() }
        awaitMain { user.mfa.sms.enroll.submit(lastCode(phone), phone) }.getOrThrow()

        val cancelled = IllegalStateException("cancelled")
        verify = { cancelled }
        assertEquals(cancelled, awaitMain { user.mfa.totp.enroll.generateSecret() }.exceptionOrNull())
        verify = {
            user.mfa.sms.verify.sendCode().getOrThrow()
            user.mfa.sms.verify.submit(lastCode(phone)).exceptionOrNull()
        }
        awaitMain { user.mfa.totp.enroll.generateSecret() }.getOrThrow()
        assertEquals(2, prompts)
    }

    @Test
    fun anMfaPromptAnsweredFromItsListenerOrNeverAnsweredEndsTheCall() {
        var answer: () -> Unit = {}
        val lanvira = newLanvira(mfa = MfaConfig({ answer() }, 2.seconds))
        val user = signIn(lanvira)
        val phone = phone()
        awaitMain { user.mfa.sms.enroll.sendCode(phone).getOrThrow() }
        awaitMain { user.mfa.sms.enroll.submit(lastCode(phone), phone) }.getOrThrow()

        // The app cancels at once, from inside its listener.
        val cancelled = IllegalStateException("cancelled")
        answer = { lanvira.mfa.resumeBlockedActions(cancelled) }
        assertEquals(cancelled, awaitMain { user.mfa.totp.enroll.generateSecret() }.exceptionOrNull())
        // The app never answers: the configured timeout ends the call.
        answer = {}
        assertTrue(awaitMain { user.mfa.totp.enroll.generateSecret() }.exceptionOrNull() is AuthenticationException)
    }
}
