package online.galvivio.runner

import kotlinx.coroutines.runBlocking
import online.galvivio.runner.data.Cheese
import online.galvivio.runner.data.Floor
import online.galvivio.runner.net.ActionTrade
import online.galvivio.runner.net.LanviraSession
import online.galvivio.runner.net.RiskArm
import online.galvivio.runner.net.RiskArm.ArmsOnServer
import online.galvivio.runner.net.RiskArm.Result
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import testing.StandInRunner
import testing.awaitMain
import testing.lastCode
import testing.unique

private const val MINT = "4PpnH8dCc2iYfpFiRFb1yRzWyTPapHFdcdA2AiNbQwjK"

/** Which legs RiskArm builds from a ticket's arms, how a save replaces them on the server, and what it refuses. */
@RunWith(StandInRunner::class)
class RiskArmRulesTest {
    private fun openPosition(): Long {
        val email = unique("arm") + "@example.test"
        awaitMain { LanviraSession.sendEmailCode(email).getOrThrow() }
        awaitMain { LanviraSession.loginEmail(email, lastCode(email)).getOrThrow() }
        return ActionTrade.execute(ActionTrade.buyBody(MINT, 0.5)).positionId!!
    }

    @Test
    fun eachGivenArmIsOneLegInOrder() {
        val legs = RiskArm.rulesForArms("M", 18, 20, -150, 60)
        val rows = (0 until legs.length()).map { legs.getJSONObject(it) }
        assertEquals(listOf("target", "stop", "trail", "time"), rows.map { it.getString("kind") })
        assertEquals(listOf("gte", "lte", "lte", "gte"), rows.map { it.getString("cmp") })
        assertEquals(listOf(1.18, -20.0, 99.0, 3600.0), rows.map { Math.round(it.getDouble("value") * 100) / 100.0 })
        assertEquals(listOf(0, 1, 2, 3), rows.map { it.getInt("ord") })
        val two = RiskArm.rulesForArms("M", null, null, 0, 1)
        assertEquals(listOf(0 to 1.0, 1 to 60.0), (0 until two.length()).map { two.getJSONObject(it).let { r -> r.getInt("ord") to r.getDouble("value") } })
        assertEquals(0, RiskArm.rulesForArms("M", null, null, null, null).length())
    }

    @Test
    fun aSaveReplacesTheLegsAndReadsBackAsTheNearestPresets() {
        val pid = openPosition()
        assertEquals(Result(true, armedN = 4), runBlocking { RiskArm.saveArms(pid, MINT, 18, 20, 65, 60) })
        assertEquals(ArmsOnServer(18, 20, 65, 60, true), RiskArm.armsOnServer(pid))
        assertEquals(Cheese.NIBBLE to Floor.SCARED, RiskArm.cheeseFloorOnServer(pid))
        assertEquals(Result(true, armedN = 1), runBlocking { RiskArm.saveArms(pid, MINT, 25, null, null, null) })
        assertEquals(Cheese.NIBBLE to Floor.OFF, RiskArm.cheeseFloorOnServer(pid))
        assertEquals(Result(true, armedN = 2), RiskArm.raiseCheese(pid, MINT, Cheese.WHEEL, Floor.IRON))
        assertEquals(Cheese.WHEEL to Floor.IRON, RiskArm.cheeseFloorOnServer(pid))
        assertEquals(2, RiskArm.liveRuleCount(pid))
    }

    @Test
    fun armingRefusesWithoutAPositionOrMintAndGivesTheServersReason() {
        assertEquals(Result(false, "No position_id to arm"), runBlocking { RiskArm.saveArms(0, MINT, 18, null, null, null) })
        assertEquals(Result(false, "No mint to arm"), RiskArm.putAndArm(5, " ", Cheese.WEDGE, Floor.OFF))
        val pid = openPosition()
        val qty = ActionTrade.position(MINT).getJSONObject("position").getDouble("qty")
        ActionTrade.execute(ActionTrade.sellBody(MINT, qty))
        assertEquals(Result(false, "position closed"), RiskArm.putAndArm(pid, MINT, Cheese.WEDGE, Floor.SCARED))
        assertEquals(Result(false, "position $pid is closed"), RiskArm.armOnly(pid))
        assertEquals(-1, RiskArm.liveRuleCount(pid + 1_000_000))
    }
}
