package online.galvivio.runner

import android.os.Looper
import online.galvivio.runner.data.Cheese
import online.galvivio.runner.data.Floor
import online.galvivio.runner.data.LocalRuns
import online.galvivio.runner.data.TicketContext
import online.galvivio.runner.net.FillFailAction
import online.galvivio.runner.net.FillFailAction.ARM
import online.galvivio.runner.net.FillFailAction.PIT
import online.galvivio.runner.net.FillFailAction.RETRY
import online.galvivio.runner.net.FillFailClassifier
import online.galvivio.runner.net.FillJob
import online.galvivio.runner.net.RiskArm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import testing.StandInRunner
import testing.signInToApp

/** The fill pipeline from a ticket to an armed run, and how a failed fill becomes a reason and a next step. */
@RunWith(StandInRunner::class)
class FillRulesTest {

    private fun fill(ticket: TicketContext): FillJob.State {
        FillJob.reset()
        assertTrue(FillJob.start(ticket))
        assertFalse(FillJob.start(ticket)) // one pipeline at a time
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            FillJob.consumeTerminal()?.let { return it }
            Thread.sleep(20)
        }
        error("no terminal state: ${FillJob.state.value}")
    }

    @Test
    fun serverErrorsBecomeAReasonAndANextStep() {
        val notArmed = "One-tap isn't armed. Open FEED THE STASH and tap GRANT ONE-TAP."
        val long = "x".repeat(130)
        for ((raw, want) in listOf<Pair<String?, Pair<FillFailAction, String>>>(
            """{"detail":{"error":"insufficient_balance","message":"not enough SOL"}}""" to (ARM to "insufficient balance"),
            """{"detail":{"error":null,"data":{"error":"pool_closed"}}}""" to (PIT to "pool closed"),
            """{"detail":"exceeded_slippage"}""" to
                (RETRY to "Price moved past slippage before the swap landed. TRY AGAIN — coin is moving."),
            """{"error":"","why":"delegation_not_armed"}""" to (ARM to notArmed),
            "NOT_ARMED" to (ARM to notArmed),
            "custom program error: 0x1771" to (RETRY to "custom program error: 0x1771"),
            """[{"error":"x"}]""" to (PIT to """[{"error":"x"}]"""),
            long to (PIT to "x".repeat(117) + "…"),
            null to (PIT to "Order never landed."),
        )) assertEquals(raw, want, FillFailClassifier.classify(raw) to FillFailClassifier.displayReason(raw))
    }

    @Test
    fun aLandedFillArmsItsLegsOnTheServerAndOpensOneRun() {
        signInToApp("fill", wallet = true) // the pipeline grants one-tap before it sends
        val mint = "C3KxcT21nvJ7sDRqQQWLeyz5H6V3mdJjo9iPC4p5u8r6"
        val done = fill(TicketContext(runner(mint), 0.5, Cheese.WEDGE, Floor.SCARED, trailKeep = 65))
        assertEquals(FillJob.Phase.DONE, done.phase)
        assertNull(FillJob.consumeTerminal())
        val run = LocalRuns.get(done.runId!!)!!
        assertEquals("P-${run.positionId}", run.id)
        assertTrue(run.riskArmed && run.entryPrice > 0 && run.tokenQty!! > 0)
        assertEquals(RiskArm.ArmsOnServer(50, 15, 65, null, true), RiskArm.armsOnServer(run.positionId!!))
    }

    @Test
    fun aFillThatCannotBeSentFailsWithItsReasonAndNextStepAndLeavesNoRun() {
        signInToApp("fill")
        val noMint = fill(TicketContext(runner("")))
        assertEquals(PIT to "Missing mint — cannot buy.", noMint.fail!!.action to noMint.fail!!.reason)
        val mint = "9H6CiQFuP6AqaN6uHcSCcDq6Yd8peRZb9wpewdZSEHSq"
        val noWallet = fill(TicketContext(runner(mint)))
        assertEquals(FillJob.Phase.FAILED, noWallet.phase)
        assertEquals(ARM to "One-tap isn't armed. Open FEED THE STASH and tap GRANT ONE-TAP.", noWallet.fail!!.action to noWallet.fail!!.reason)
        assertTrue(LocalRuns.snapshot().none { it.mint == mint })
    }
}
