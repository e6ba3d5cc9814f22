package online.galvivio.runner

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import java.security.SecureRandom
import online.galvivio.runner.net.BailExec
import online.galvivio.runner.net.ButterApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testing.StandInRunner
import testing.Ui
import testing.base58
import testing.signInToApp

private val app get() = RuntimeEnvironment.getApplication()

private fun balance(chain: String): Double {
    val address = if (chain == "solana") BailExec.solanaAddress() else BailExec.robinhoodAddress()
    return ButterApi.getJson("/api/v1/wallet/balance?address=$address&chain=$chain").getDouble(if (chain == "solana") "sol" else "eth")
}

/** The tunnel between chains, a withdrawal signed with the embedded wallet, and its history. */
@RunWith(StandInRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MoneyJobsTest {
    @Test
    fun theTunnelQuotesMovesAndLandsAndItsStuckScreenLeadsBackToTheStatus() {
        signInToApp("money")
        val ui = Ui.open("tunnel", 500)
        ui.waitFor("AVAILABLE 5")
        // An amount typed in USD is committed as its native amount, and the field goes back to native units with it.
        ui.tap("⇅ USD")
        ui.type("", "150")
        ui.nodes().first { SemanticsActions.OnImeAction in it.config }.config[SemanticsActions.OnImeAction].action!!()
        ui.idle(500)
        assertTrue(ui.texts().toString(), ui.has("⇅ USD") && ui.has("≈ \$150.00"))
        ui.tap("25%")
        ui.waitFor("quote ~30s")
        ui.tap("REVIEW AND SIGN")
        ui.waitFor("IN THE TUNNEL")
        ui.waitFor("Signature ")
        assertEquals(3.75, balance("solana"), 1e-9)
        // The stand-in's bridge fills the order after six seconds; the app leaves the tunnel then.
        ui.until("the app leaves the tunnel", 30_000) { !ui.has("IN THE TUNNEL") }
        assertTrue(balance("robinhood") > 1.0)

        // Stuck only after ten minutes, so its screen is opened by its route.
        val stuck = Ui.open("tunnelStuck", 500)
        stuck.waitFor("TAKING LONGER")
        stuck.tap("BRIDGE STATUS")
        stuck.waitFor("IN THE TUNNEL")
    }
}

/** Its own class: after the tunnel test in the same class, the amount field no longer takes typing. */
@RunWith(StandInRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class WithdrawJobsTest {
    @Test
    fun aWithdrawalIsPreflightedSignedWithTheEmbeddedWalletSentAndListed() {
        signInToApp("money", wallet = true)
        val wallet = BailExec.solanaAddress()!!

        val ui = Ui.open("withdraw", 500)
        ui.waitFor("OUT FROM WHICH CHAIN")
        ui.idle(1000)
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // A first SetText right after another test's activity can be dropped; type until the field holds it.
        for (i in 0 until 5) if (!ui.has("0.5")) { ui.type("", "0.5"); ui.idle(500) }
        ui.waitFor("0.5")
        clipboard.setPrimaryClip(ClipData.newPlainText("to", "not-a-solana-address"))
        ui.tap("PASTE")
        ui.waitFor("The destination is not a valid solana address")
        val dest = base58(ByteArray(32).also { SecureRandom().nextBytes(it) })
        clipboard.setPrimaryClip(ClipData.newPlainText("to", dest))
        ui.tap("PASTE")
        ui.idle(1500)
        assertFalse(ui.has("The destination is not a valid"))
        ui.tap("REVIEW AND SIGN")
        ui.waitFor("CONFIRM THE ADDRESS")
        ui.waitFor("SIGNING FROM ${wallet.take(4)}")
        ui.tap("SIGN AND SEND")
        ui.waitFor("ON ITS WAY")
        ui.waitFor(dest)
        assertEquals(5.0 - 0.5 - 0.000005, balance("solana"), 1e-9)

        val history = Ui.open("withdrawals", 500)
        history.waitFor("1 ALL TIME")
        history.waitFor("0.5 SOL")
        history.waitFor("CONFIRMED")
    }
}
