package online.galvivio.runner

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import java.net.URL
import online.galvivio.runner.net.PitFeed
import online.galvivio.runner.net.RunnerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import testing.StandInRunner
import testing.StandIns
import testing.Ui
import testing.signInToApp

/**
 * The pit fed by the server and its socket, the peek and the stack, the runner screens opened from them, and
 * the off-clock board, the story and the push preview by their routes.
 */
@RunWith(StandInRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PitJobsTest {
    /** The charts carry no text: the textless long-clickable nodes, in drawing order. */
    private fun Ui.charts(): List<SemanticsNode> =
        nodes().filter { SemanticsActions.OnLongClick in it.config && SemanticsProperties.Text !in it.config }

    private fun Ui.act(node: SemanticsNode, long: Boolean = false) {
        node.config[if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick].action!!()
        idle(500)
    }

    private fun Ui.back() { (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed(); idle(1000) }

    @Test
    fun pitPeekStackAndRunnerScreens() {
        val ui = Ui.open("pit")
        val cards = JSONObject(URL(StandIns.appServer + "/api/v1/runner/offers").readText()).getJSONArray("cards")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        ui.waitFor("$" + cards[0].getString("symbol"))
        val card = cards.filter { ui.has("$" + it.getString("symbol")) }.maxBy { it.getInt("seconds_left") }
        val mint = card.getString("mint")
        val sym = "$" + card.getString("symbol")
        // The socket watches the pit's runners and brings a moved price back.
        ui.until("socket view") { mint in RunnerSocket.snapshot()["view"] as List<*> }
        val price = card.getDouble("price_usd") * 3
        assertEquals(200, StandIns.control("stub/price", JSONObject().put("mint", mint).put("price", price)))
        ui.until("price mark") { PitFeed.close[mint] == price }
        // Back to where it was, so later tests' runs in this token don't open at the moved price.
        assertEquals(200, StandIns.control("stub/price", JSONObject().put("mint", mint).put("price", card.getDouble("price_usd"))))

        // Holding a card's chart peeks it; the backdrop parks it; a long press on the stash opens the stack.
        val box = ui.waitFor(sym).boundsInRoot
        ui.act(ui.charts().first { box.contains(it.boundsInRoot.center) }, long = true)
        ui.waitFor("SWIPE DOWN TO PARK")
        ui.act(ui.nodes().first { SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config && it.boundsInRoot.top == 0f && it.boundsInRoot.height > 2000 })
        ui.waitFor("TAP TO BRING IT BACK")
        ui.hold("STASH", 1000)
        ui.waitFor("1 WAITING · 1 ON THE CLOCK")
        // Picking it from the stack peeks it again; from there its trail, then its chart.
        ui.tap("UP NEXT")
        ui.waitFor("SWIPE DOWN TO PARK")
        ui.tap("SEE THE TRAIL")
        ui.waitFor("THE TRAIL")
        ui.back()
        ui.act(ui.charts().first { box.contains(it.boundsInRoot.center) }, long = true)
        ui.waitFor("SWIPE DOWN TO PARK")
        ui.act(ui.charts().last())
        ui.waitFor("SEND IT — IN THE RACE")
        // The pit fades out over the navigation's crossfade.
        ui.idle(1000)
        assertTrue(ui.texts().toString(), ui.has(sym) && !ui.has("SWIPE DOWN TO PARK"))
        ui.back()
        ui.tap("FORM")
        ui.waitFor("THE FORM")
        ui.waitFor("CHEESED")

        Ui.open("offClock").waitFor("OFF THE CLOCK · STILL TRADEABLE")
        Ui.open("story/$mint").waitFor("$sym · ")
        Ui.open("push").waitFor("RUNNER TERMINAL NOW")
    }

    /** Signed in with coin in the wallets, the header reads the stash instead of asking for a wallet. */
    @Test
    fun theHeaderReadsTheStashOfASignedInUser() {
        signInToApp("pit", wallet = true)
        val ui = Ui.open("pit")
        ui.until("the stash on the header") { ui.has("1.0000 ETH") && !ui.has("NEEDS WALLET") }
    }
}
