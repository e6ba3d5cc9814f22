package online.galvivio.runner

import java.security.SecureRandom
import online.galvivio.runner.net.BailExec
import online.galvivio.runner.net.LanviraSession
import online.galvivio.runner.net.WithdrawApi
import online.galvivio.runner.net.WithdrawApi.Verdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import testing.StandInRunner
import testing.awaitMain
import testing.base58
import testing.lastCode
import testing.unique

/** The withdraw preflight's reasons as WithdrawApi reads them: what the screen lists and whether it may confirm. */
@RunWith(StandInRunner::class)
class WithdrawRulesTest {
    @Test
    fun aWarningNeedsAcknowledgingABlockNeverConfirmsAndBuildRefusesWithTheReason() {
        val email = unique("wd") + "@example.test"
        awaitMain { LanviraSession.sendEmailCode(email).getOrThrow() }
        awaitMain { LanviraSession.loginEmail(email, lastCode(email)).getOrThrow() }
        val src = BailExec.solanaAddress()!!
        val dest = base58(ByteArray(32).also { SecureRandom().nextBytes(it) })
        val sol = WithdrawApi.LAMPORTS_PER_SOL

        val ok = WithdrawApi.preflight(src, dest, sol)
        assertEquals(Verdict.OK, ok.verdict)
        assertTrue(ok.canConfirm && ok.reasons.isEmpty())
        assertEquals(5 * sol - 5_000 - 2_000_000, ok.maxWithdrawableLamports)
        assertEquals(sol + 5_000, ok.youPayLamports(sol))
        assertEquals(src, ok.sourceAddress)
        assertEquals(5 * sol, ok.sourceLamports)

        val nearAll = 5 * sol - 1_000_000
        val warn = WithdrawApi.preflight(src, dest, nearAll)
        assertEquals(Verdict.WARN, warn.verdict)
        assertFalse(warn.canConfirm)
        assertEquals(listOf("below_gas_reserve" to "warn"), warn.reasons.map { it.code to it.severity })
        assertTrue(WithdrawApi.preflight(src, dest, nearAll, acknowledgeBelowGasReserve = true).canConfirm)
        val refused = WithdrawApi.build(src, dest, nearAll)
        assertFalse(refused.ok)
        assertEquals("below_gas_reserve", refused.error)
        assertEquals(warn.reasons.single().text, refused.detail)

        val blocked = WithdrawApi.preflight(src, "0xnot-solana", 6 * sol)
        assertEquals(Verdict.BLOCKED, blocked.verdict)
        assertFalse(blocked.ok || blocked.canConfirm)
        assertEquals(listOf("invalid_destination", "insufficient_balance"), blocked.reasons.map { it.code })
    }
}
