package online.galvivio.runner

import online.galvivio.runner.data.Breed
import online.galvivio.runner.data.Cheese
import online.galvivio.runner.data.Floor
import online.galvivio.runner.data.Form
import online.galvivio.runner.data.LocalRuns
import online.galvivio.runner.data.Outcome
import online.galvivio.runner.data.Run
import online.galvivio.runner.data.Runner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** A runner as the pit lists it, for tickets in tests. */
internal fun runner(mint: String, lastPrice: Double? = null) = Runner(
    mint, mint.uppercase(), mint, 0, Breed.LONER, "", 0, Form(0, 0, 0, "", emptyMap(), emptyList(), emptyList()),
    0, 0, "", "", emptyList(), 0f, 0f, 60, mint = mint, lastPrice = lastPrice,
)

/** How the open runs are kept, moved by live prices, mirrored from the ledger and closed. */
class LocalRunsRulesTest {
    @Before
    fun noOpenRuns() = LocalRuns.replaceOpen(emptyList())

    private fun open(mint: String, entry: Double, cheese: Cheese = Cheese.WEDGE, floor: Floor = Floor.SCARED, pid: Long? = null): Run =
        LocalRuns.addFromTicket(runner(mint), 1.0, cheese, floor, positionId = pid, entryPrice = entry)

    @Test
    fun oneOpenRunPerMintNewestFirstAndAtMostTwelve() {
        val unpriced = LocalRuns.addFromTicket(runner("m0", lastPrice = 2.0), 1.0, Cheese.WEDGE, Floor.STEADY, entryPrice = -1.0)
        assertTrue(unpriced.id.startsWith("L-"))
        assertEquals(0.0 to 2.0, unpriced.entryPrice to unpriced.currentPrice)
        val again = open("m0", 1.5, pid = 7)
        assertEquals(listOf(again), LocalRuns.snapshot())
        assertEquals("P-7", again.id)
        for (i in 1..12) open("m$i", 1.0)
        assertEquals((12 downTo 1).map { "m$it" }, LocalRuns.snapshot().map { it.mint })
    }

    @Test
    fun livePricesReportCheeseAndSnapAndKeepEveryRunOpen() {
        open("up", 1.0)
        open("down", 1.0)
        open("unquoted", 1.0)
        val changes = LocalRuns.applyLivePrices(mapOf("up" to 1.5, "down" to 0.85))
        assertEquals(mapOf("up" to Outcome.CHEESED, "down" to Outcome.SNAPPED), changes.associate { it.first.mint to it.second })
        val now = LocalRuns.snapshot().associateBy { it.mint }
        assertEquals(3, now.size)
        assertEquals(1.0, now.getValue("unquoted").currentPrice, 0.0)
        assertEquals(listOf(2, 3), listOf(now.getValue("unquoted").series.size, now.getValue("up").series.size))
    }

    @Test
    fun theLedgerUpdatesKeepsClosesAndAddsRuns() {
        open("kept", 1.0)
        open("held", 0.001, pid = 1)
        val win = open("win", 1.0)
        val lose = open("lose", 1.0, floor = Floor.STEADY)
        val meh = open("meh", 1.0)
        LocalRuns.applyLivePrices(mapOf("win" to 1.43, "lose" to 0.7, "meh" to 1.1))
        val closed = LocalRuns.reconcileLedger(
            mapOf(
                "held" to JSONObject("""{"id":"42","avg_entry":0.002,"qty":1000,"chain":"rh"}"""),
                "new" to JSONObject("""{"id":43,"avg_entry":0.5,"qty":4,"symbol":"NEWT"}"""),
                "dust" to JSONObject("""{"id":44,"avg_entry":0.5,"qty":0}"""),
            ),
            confirmGone = setOf("win", "lose", "meh"),
        )
        assertEquals(
            mapOf(win.id to Outcome.CHEESED, lose.id to Outcome.SNAPPED, meh.id to Outcome.BAILED),
            closed.associate { it.first.id to it.second },
        )
        val now = LocalRuns.snapshot()
        assertEquals(listOf("held", "kept", "new"), now.map { it.mint })
        val held = now[0]
        assertEquals(listOf(2.0, 0.002), listOf(held.stakeSol, held.entryPrice))
        assertEquals(listOf("P-42", "robinhood", "ETH"), listOf(held.id, held.chain, held.quoteCcy))
        val added = now[2]
        assertEquals(listOf("P-43", "NEWT", "solana", "2.0"), listOf(added.id, added.symbol, added.chain, "${added.stakeSol}"))
    }

    @Test
    fun closingRecordsOneOutcomePerRunNewestFirstAndDiscardRecordsNone() {
        val dropped = open("dropped", 1.0)
        LocalRuns.discard(dropped.id)
        assertNull(LocalRuns.get(dropped.id))
        open("bailed", 1.0)
        LocalRuns.clearAll()
        val a = open("a", 1.0, pid = 9_000_001)
        LocalRuns.remove(a.id, Outcome.SNAPPED)
        open("a", 1.0, pid = 9_000_001)
        LocalRuns.remove(a.id, Outcome.CHEESED) // the same run closed again keeps its place, with the new outcome
        val b = open("b", 1.0)
        LocalRuns.remove(b.id, Outcome.CHEESED)
        LocalRuns.remove(b.id, Outcome.BAILED) // no longer open: nothing recorded
        val log = LocalRuns.closedLog()
        assertEquals(listOf(b.id to Outcome.CHEESED, a.id to Outcome.CHEESED), log.take(2).map { it.run.id to it.outcome })
        assertEquals("bailed", log[2].run.mint)
        assertEquals("unclaimed" to 2, LocalRuns.localRat("  ").let { it.handle to it.streak })
    }
}
