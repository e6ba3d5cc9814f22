package online.galvivio.runner

import java.net.HttpURLConnection
import java.net.URL
import online.galvivio.runner.net.LanviraSession
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import testing.StandInRunner
import testing.StandIns
import testing.Ui
import testing.signInToApp

/** Who's buying and a big rat, the haul with top rats, my rat, and settings saved to the server. */
@RunWith(StandInRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RatJobsTest {
    private fun prefs(token: String): JSONObject {
        val c = URL(StandIns.appServer + "/api/v1/account/prefs").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $token")
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    @Test
    fun whoIsBuyingOpensABigRat() {
        val ui = Ui.open("who")
        ui.waitFor("LIVE")
        ui.tap("\$CHDR")
        ui.waitFor("HOT PAIR")
        ui.waitFor("Hgv4…i227 · ")
        // The board fades out over the navigation's crossfade.
        ui.idle(1000)
        assertTrue(ui.has("\$CHDR") && !ui.has("WHO IS BUYING"))
    }

    @Test
    fun haulTopRatsAndMyRat() {
        signInToApp("rat")
        val ui = Ui.open("haul")
        ui.waitFor("RUNS SENT")
        ui.waitFor("0 CHEESED · 0 SNAPPED · 0 BAILED")
        ui.waitFor("TOP RATS")
        val me = Ui.open("me")
        me.waitFor("LANVIRA LINKED")
        // The stash the stand-in gives a new account, read from its wallets.
        me.waitFor("STASH 5.0000 SOL · 1.00000 ETH")
        assertFalse(me.has("NEEDS WALLET"))
    }

    @Test
    fun settingsToggleIsSavedOnTheServer() {
        signInToApp("rat")
        val token = LanviraSession.token!!
        val ui = Ui.open("settings")
        ui.waitFor("THEY'RE THE DEFAULTS")
        ui.tap("Only the one I follow")
        ui.idle(2000)
        val p = prefs(token)
        assertTrue(p.getBoolean("notify_only_followed"))
        assertTrue(p.getBoolean("stored"))
        assertTrue(p.getBoolean("notify_new_runners"))
        assertFalse(ui.has("THEY'RE THE DEFAULTS"))
    }
}
