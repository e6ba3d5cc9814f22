package io.lanvira

import android.app.Application
import io.lanvira.auth.AccountTransferRequiredException
import io.lanvira.auth.LinkedAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.awaitMain
import testing.lastCode
import testing.newLanvira
import testing.signIn
import testing.unique

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountLinkTest {
    @Test
    fun aPhoneIsLinkedAndUnlinked() {
        val lanvira = newLanvira()
        val user = signIn(lanvira)
        val phone = "+1555" + unique("").takeLast(7)
        awaitMain { lanvira.sms.sendCode(phone).getOrThrow() }
        awaitMain { lanvira.sms.linkWithCode(lastCode(phone), phone) }.getOrThrow()
        assertTrue(LinkedAccount.PhoneAccount(phone) in user.linkedAccounts)
        awaitMain { lanvira.sms.unlink(phone) }.getOrThrow()
        assertFalse(LinkedAccount.PhoneAccount(phone) in user.linkedAccounts)
        assertEquals(1, user.linkedAccounts.size)
    }

    @Test
    fun linkingAnotherUsersEmailAsksForATransferWhichMovesIt() {
        val lanvira = newLanvira()
        val taken = unique("taken") + "@example.test"
        awaitMain { lanvira.email.sendCode(taken).getOrThrow() }
        awaitMain { lanvira.email.loginWithCode(lastCode(taken), taken) }.getOrThrow()
        awaitMain { lanvira.logout() }
        val user = signIn(lanvira)
        awaitMain { lanvira.email.sendCode(taken).getOrThrow() }
        val refusal = awaitMain { lanvira.email.linkWithCode(lastCode(taken), taken) }.exceptionOrNull()
        val nonce = (refusal as AccountTransferRequiredException).nonce
        awaitMain { lanvira.email.sendCode(taken).getOrThrow() }
        awaitMain { lanvira.email.transferWithCode(nonce, lastCode(taken), taken) }.getOrThrow()
        assertTrue(LinkedAccount.EmailAccount(taken) in user.linkedAccounts)
    }
}
