package online.galvivio.runner

import android.content.Intent
import java.net.URL
import online.galvivio.runner.net.ButterApi
import online.galvivio.runner.net.FillJob
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testing.StandInRunner
import testing.StandIns
import testing.Ui
import testing.signInToApp
import testing.unique

/** Ticket -> filling -> the run. */
@RunWith(StandInRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BuyJobsTest {
    /** A Solana runner, live or off the clock: for a few seconds of each cycle only Robinhood runners are live. */
    private val card: JSONObject = listOf("offers", "offclock?window=10")
        .map { JSONObject(URL(StandIns.appServer + "/api/v1/runner/" + it).readText()).getJSONArray("cards") }
        .flatMap { cards -> (0 until cards.length()).map { cards.getJSONObject(it) } }.first { it.getString("chain") == "solana" }

    /**
     * A wake push for the card's coin opens the new-runner takeover, whose SEND IT opens the ticket. The runner it
     * carries has no price: with one, the ticket's "cheese sits at" line formats it with Fmt.price (blanked).
     */
    private fun wokenTicket(): Ui {
        val ui = Ui.start(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("wake_offer_id", "wake-" + unique("o"))
            .putExtra("wake_mint", card.getString("mint")).putExtra("wake_symbol", card.getString("symbol")))
        ui.idle(500)
        ui.tap("SEND IT")
        ui.waitFor("THE TICKET")
        ui.idle(1500)
        return ui
    }

    /** The run's detail stays composed after the test; stopped, it doesn't act in the next one. */
    @After
    fun stopScreens() = Ui.stopScreens()

    private fun openPositions() = ButterApi.getJson("/api/v1/trade/positions?status=open").getJSONArray("positions")

    @Test
    fun aWokenRunnersTicketFillsIntoItsRunWithTheArmsOnTheServer() {
        signInToApp("buy", wallet = true)
        val ui = wokenTicket()
        ui.tap("SEND IT —")
        // FILLING reaches YOU ARE IN and hands over to the run's detail, the ticket's cheese and floor armed on the
        // stand-in. (The detail then stops on its mark line: Fmt.usd below $1 is a blanked format.)
        ui.waitFor("HOLD TO BAIL")
        assertEquals(FillJob.Phase.IDLE, FillJob.state.value.phase)
        assertTrue(ui.has("\$" + card.getString("symbol")))
        val pos = openPositions().getJSONObject(0)
        assertEquals(card.getString("mint"), pos.getString("mint"))
        assertEquals(2, pos.getInt("armed_n"))
    }

    @Test
    fun aStackBeyondTheStashDoesNotFill() {
        signInToApp("buy", wallet = true)
        val ui = wokenTicket()
        // $2000 is over the 5 SOL a new user holds on the stand-in: the ticket weighs the stack in USD and won't send.
        ui.tap("CUSTOM")
        ui.type("MIN \$1", "2000")
        ui.waitFor("NOT ENOUGH IN THE STASH")
        assertTrue(!ui.has("SEND IT —"))
        assertEquals(0, openPositions().length())
    }

    /** A stack worth more than the stash can't be sent, and its LOAD MORE opens the stash. */
    @Test
    fun aStackTheStashCantPayForLoadsMore() {
        signInToApp("buy")
        val ui = wokenTicket()
        ui.tap("CUSTOM")
        ui.type("MIN \$1", "200000")
        ui.waitFor("NOT ENOUGH IN THE STASH")
        ui.tap("LOAD MORE")
        ui.until("the stash open") { ui.has("5.0000 SOL") && !ui.has("LOAD MORE") }
    }
}
