package online.galvivio.runner

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import online.galvivio.runner.data.RecentSearches
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testing.StandInRunner
import testing.Ui

/** Search across chains, an address opening its token, and the recent searches it leaves. */
@RunWith(StandInRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SearchJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun searchByChainThenOpenAndRecent() {
        val ui = Ui.open("search")
        ui.type("name, symbol or contract", "hood")
        ui.waitFor("\$RHRAT")
        ui.waitFor("\$HOODC")
        // The search screen, chips and all, fades out over the navigation's crossfade.
        ui.idle(1000)
        ui.tap("SOLANA")
        ui.waitFor("NO MATCHES")
        ui.tap("ROBINHOOD")
        ui.waitFor("\$HOODC")
        // A hit opens its token's chart and becomes the newest recent search.
        ui.tap("Hood Rat")
        ui.waitFor("GRAB IT ANYWAY")
        ui.waitFor("\$RHRAT")
        assertEquals("0xcb2aabeadf129a5b3c9233019b71cedbf61efdba", RecentSearches.load(app).first().mint)
    }

    @Test
    fun pastedAddressOpensItsToken() {
        val mint = "C3KxcT21nvJ7sDRqQQWLeyz5H6V3mdJjo9iPC4p5u8r6"
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("ca", mint))
        val ui = Ui.open("search")
        ui.tap("PASTE")
        ui.waitFor("GRAB IT ANYWAY")
        ui.waitFor("\$C3KXCT")
        val e = RecentSearches.load(app).first()
        assertEquals(mint, e.mint)
        assertEquals("solana", e.chain)
    }
}
