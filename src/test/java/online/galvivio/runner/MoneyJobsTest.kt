package online.galvivio.runner

import android.content.Intent
import online.galvivio.runner.net.BailExec
import online.galvivio.runner.net.ButterApi
import online.galvivio.runner.net.LanviraSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testing.StandInRunner
import testing.Ui
import testing.awaitMain
import testing.lastCode
import testing.unique

private val app get() = RuntimeEnvironment.getApplication()

private fun signIn(): String {
    val email = unique("money") + "@example.test"
    awaitMain { LanviraSession.sendEmailCode(email).getOrThrow() }
    awaitMain { LanviraSession.loginEmail(email, lastCode(email)).getOrThrow() }
    return LanviraSession.token!!
}

private fun open(route: String) =
    Ui.start(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("demo_route", route))
        .also { it.idle(500) } // the first frame attaches the Compose view

private fun balance(chain: String): Double {
    val address = if (chain == "solana") BailExec.solanaAddress() else BailExec.robinhoodAddress()
    return ButterApi.getJson("/api/v1/wallet/balance?address=$address&chain=$chain").getDouble(if (chain == "solana") "sol" else "eth")
}

/** Issue 11, job 10: the tunnel between chains. */
@RunWith(StandInRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MoneyJobsTest {
    @Test
    fun theTunnelQuotesMovesAndLandsAndItsStuckScreenLeadsBackToTheStatus() {
        signIn()
        val ui = open("tunnel")
        ui.waitFor("AVAILABLE 5")
        ui.tap("25%")
        ui.waitFor("quote ~30s")
        ui.tap("REVIEW AND SIGN")
        ui.waitFor("IN THE TUNNEL")
        ui.waitFor("Signature ")
        assertEquals(3.75, balance("solana"), 1e-9)
        // The stand-in's bridge fills the order after six seconds; the app leaves the tunnel then.
        for (i in 0 until 150) if (ui.has("IN THE TUNNEL")) ui.idle(100)
        assertFalse(ui.has("IN THE TUNNEL"))
        assertTrue(balance("robinhood") > 1.0)

        // Stuck only after ten minutes, so its screen is opened by its route.
        val stuck = open("tunnelStuck")
        stuck.waitFor("TAKING LONGER")
        stuck.tap("BRIDGE STATUS")
        stuck.waitFor("IN THE TUNNEL")
    }
}
