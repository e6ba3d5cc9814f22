package online.galvivio.runner

import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import online.galvivio.runner.data.QueryKind
import online.galvivio.runner.data.RecentEntry
import online.galvivio.runner.data.SearchLogic
import online.galvivio.runner.nav.Routes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import testing.StandInRunner

/** The rules search and navigation rest on: what a query is, the recent list, and routes' round trips. */
@RunWith(StandInRunner::class)
class SearchRoutesRulesTest {
    @Test
    fun queryKindsAndAddresses() {
        val sol = "C3KxcT21nvJ7sDRqQQWLeyz5H6V3mdJjo9iPC4p5u8r6"
        val evm = "0xcb2aabeadf129a5b3c9233019b71cedbf61efdba"
        assertEquals(QueryKind.ADDRESS, SearchLogic.classify(" $sol\n"))
        assertEquals(QueryKind.ADDRESS, SearchLogic.classify(evm.uppercase().replace("0X", "0x")))
        // Base58 has no 0, O, I or l; too short or too long is text, as is a 39-hex 0x string.
        for (q in listOf(sol.replaceRange(5, 6, "0"), sol.replaceRange(5, 6, "l"), "1".repeat(31), "1".repeat(45), evm.dropLast(1), "hood"))
            assertEquals(q, QueryKind.TEXT, SearchLogic.classify(q))
        assertEquals("robinhood", SearchLogic.chainOfAddress(evm))
        assertEquals("solana", SearchLogic.chainOfAddress(sol))
        assertEquals("C3Kx…u8r6", SearchLogic.shortCa(sol))
    }

    @Test
    fun recentsAreNewestFirstDedupedAndCapped() {
        val list = (1..10).map { RecentEntry("m$it", "solana", "S$it", "") }
        val next = SearchLogic.pushRecent(list, RecentEntry("M5", "solana", "S5", "new"), cap = 10)
        assertEquals(listOf("M5", "m1", "m2", "m3", "m4", "m6"), next.take(6).map { it.mint })
        assertEquals(10, next.size)
        // A new mint drops the oldest.
        assertEquals("m9", SearchLogic.pushRecent(list, RecentEntry("x", "solana", "", "")).last().mint)
    }

    @Test
    fun routesRoundTrip() {
        val nav = NavHostController(RuntimeEnvironment.getApplication()).apply {
            navigatorProvider.addNavigator(ComposeNavigator())
            graph = createGraph(startDestination = Routes.PIT) {
                composable(Routes.PIT) {}
                composable(Routes.PEEK) {}
                composable(Routes.BIG_RAT) {}
                composable(Routes.SEARCH_RESULTS) {}
            }
        }
        // An offer id holds '|'; a handle may hold '/' or spaces.
        for ((route, value, key) in listOf(Triple(Routes.PEEK, "early-swarm|Gij8", "id"), Triple(Routes.BIG_RAT, "a b/c", "handle"))) {
            val filled = Routes.of(route, value)
            nav.navigate(filled)
            assertEquals(value, Routes.arg(nav.currentBackStackEntry!!, key))
            assertEquals(filled, Routes.currentFilled(nav))
        }
        nav.navigate(Routes.ofSearch("hood rat", ""))
        assertEquals("hood rat", Routes.arg(nav.currentBackStackEntry!!, "q"))
        assertEquals("all", Routes.arg(nav.currentBackStackEntry!!, "chain"))
        assertNull(Routes.currentFilled(nav))
    }
}
