package online.galvivio.runner

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import online.galvivio.runner.data.Cheese
import online.galvivio.runner.data.LocalRuns
import online.galvivio.runner.data.Outcome
import online.galvivio.runner.net.ActionTrade
import online.galvivio.runner.net.ButterApi
import online.galvivio.runner.net.PositionsSync
import online.galvivio.runner.net.RiskArm
import online.galvivio.runner.net.RunnerFcmService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.StandInRunner
import testing.StandIns
import testing.Ui
import testing.signInToApp

/** The race with open runs, and how runs close (a bail, a rule firing, the result push). */
@RunWith(StandInRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RaceJobsTest {
    private val whisk = "Gij8XAsrm82jYF1k4A3E3wM1L2AXk9zDfJhaN1NVAXwe" to 0.00042
    private val sqeak = "D3LrWPcgRaHZ8MdL3m6RrrL9jRvtcJRHjooqZaUsykwA" to 9e-05
    private val app get() = RuntimeEnvironment.getApplication()

    private fun start(intent: Intent) = Ui.start(MainActivity::class.java, intent).also { it.idle(500) }

    /** Stops each screen, so its loops (reconcile, the run-result pulse) don't act in the next test. */
    @After
    fun stopScreens() = Ui.stopScreens()

    /** A new user on this device: no runs left from earlier tests. */
    private fun signIn() {
        LocalRuns.replaceOpen(emptyList())
        signInToApp("race")
    }

    /** Buys 1 SOL with the app's trade call, a 50% cheese and a 30% floor armed. */
    private fun buy(mint: String): Long = ActionTrade.execute(ActionTrade.buyBody(mint, 1.0,
        risk = JSONObject().put("rules", RiskArm.rulesForArms(mint, 50, 30, null, null)))).positionId!!

    private fun openCount() = ButterApi.getJson("/api/v1/trade/positions?status=open").getJSONArray("positions").length()

    private fun price(mint: String, usd: Double) =
        assertEquals(200, StandIns.control("stub/price", JSONObject().put("mint", mint).put("price", usd)))

    @Test
    fun aDozingWatcherOffersToBailEverythingAndBailsEveryRun() {
        signIn()
        val pids = listOf(buy(whisk.first), buy(sqeak.first))
        // Up 40%, short of the cheese, so the race's USD figures are above $1 (below it Fmt.usd's blanked format throws).
        try {
            for ((m, p) in listOf(whisk, sqeak)) price(m, p * 1.4)
            val ui = start(Intent(app, MainActivity::class.java).putExtra("demo_route", "race").putExtra("demo_watcher", "dozing"))
            ui.waitFor("2 RUNNING") // both lanes on screen, so BAIL EVERYTHING bails them
            ui.waitFor("YOUR CHEESE WILL NOT FIRE RIGHT NOW")
            ui.tap("BAIL EVERYTHING")
            ui.until("both sold", 30_000) { openCount() == 0 }
            ui.until("both closed as bailed", 30_000) { pids.all { LocalRuns.closedOutcome("P-$it") == Outcome.BAILED } }
        } finally {
            for ((m, p) in listOf(whisk, sqeak)) price(m, p)
        }
    }

    @Test
    fun aRunsCheeseMovesUpToAHigherTargetOnTheServer() {
        signIn()
        val pid = buy(whisk.first)
        PositionsSync.reconcile() // the run on this device, as the race's reconcile adopts it
        val ui = start(Intent(app, MainActivity::class.java).putExtra("demo_route", "moveCheese/P-$pid"))
        ui.waitFor("currently WEDGE +50%")
        ui.tap("MOVE IT")
        ui.until("the cheese moved to WHEEL", 30_000) {
            RiskArm.cheeseFloorOnServer(pid)?.first == Cheese.WHEEL && LocalRuns.snapshot().single { it.positionId == pid }.cheese == Cheese.WHEEL
        }
    }

    @Test
    fun rulesFiringOnTheServerCloseRunsAsCheesedAndSnapped() {
        signIn()
        val (up, down) = buy(whisk.first) to buy(sqeak.first)
        try {
            for ((m, p) in listOf(whisk, sqeak)) price(m, p * 1.4)
            val ui = start(Intent(app, MainActivity::class.java).putExtra("demo_route", "race"))
            ui.until("both runs in the race", 30_000) { LocalRuns.snapshot().count { it.positionId == up || it.positionId == down } == 2 }
            price(whisk.first, whisk.second * 2)
            price(sqeak.first, sqeak.second * 0.6)
            assertEquals(0, openCount())
            ui.until("closed as cheesed and snapped", 30_000) {
                LocalRuns.closedOutcome("P-$up") == Outcome.CHEESED && LocalRuns.closedOutcome("P-$down") == Outcome.SNAPPED
            }
            ui.until("the first close's outcome screen", 30_000) { ui.has("CHEESED IT") || ui.has("TRAP SPRUNG") }
        } finally {
            for ((m, p) in listOf(whisk, sqeak)) price(m, p)
        }
    }

    @Test
    fun aRunResultPushOpensThatRunsReceipt() {
        signIn()
        val chdr = "Hgv4fETzW6WmfGtnz7f5EDNJsT5KGjHC9BopxXXXi227" to 3.15e-05
        val pid = buy(chdr.first)
        try {
            price(chdr.first, chdr.second * 2)
        } finally {
            price(chdr.first, chdr.second)
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.setupService(RunnerFcmService::class.java).onMessageReceived(
            RemoteMessage.Builder("runner@fcm").addData("kind", "run_result").addData("position_id", pid.toString())
                .addData("mint", chdr.first).addData("symbol", "CHDR").addData("outcome", "cheesed").build())
        val n = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("\$CHDR · CROSSED THE WEDGE", n.extras.getString("android.title"))
        val receipt = start(shadowOf(n.contentIntent).savedIntent)
        receipt.waitFor("RUN #$pid")
        receipt.waitFor("\$" + chdr.first.take(6) + " · CHEESE HIT")
    }

    @Test
    fun theServersOutcomeReplacesTheLedgersGuess() {
        signIn()
        val (mint, usd) = "GWLWaVryx9WUBe6Q3pPQUEeKKRVksMazYFfP9TzrCTKK" to 1.88e-05
        val pid = ActionTrade.execute(ActionTrade.buyBody(mint, 0.5,
            risk = JSONObject().put("rules", RiskArm.rulesForArms(mint, 50, null, null, null)))).positionId!!
        PositionsSync.reconcile() // adopts the hold at its entry price
        try {
            price(mint, usd * 2) // the cheese fires on the server before a local price moves
            PositionsSync.noteSellLanded(mint)
            assertEquals(listOf("P-$pid" to Outcome.CHEESED), PositionsSync.reconcile().map { it.first.id to it.second })
            assertEquals(Outcome.CHEESED, LocalRuns.closedOutcome("P-$pid"))
        } finally {
            price(mint, usd)
        }
    }
}
