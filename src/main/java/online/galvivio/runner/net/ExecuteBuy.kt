/*
 * Arms the chain when needed, builds a buy request from the runner, ticket and effective
 * percentages, and sends it through ActionTrade.execute. Arming is skipped when the arm check
 * succeeds; otherwise Robinhood gets a delegation and other chains a session signer. Every
 * exception, including arming failures, lands in one catch that turns its message or API body into
 * a short reason string.
 */
package online.galvivio.runner.net

import online.galvivio.runner.data.Cheese
import online.galvivio.runner.data.Floor
import online.galvivio.runner.data.Runner
import online.galvivio.runner.data.TicketContext
import org.json.JSONObject

/**
 * Executes the buy for a runner. When the chain is not armed yet, the needed
 * delegation (Robinhood) or session signer is granted first.
 *
 * Any failure becomes a non-ok [ActionTrade.ExecuteResult] carrying a
 * readable block reason.
 */
internal suspend fun executeBuy(
    chain: String,
    mint: String,
    stack: Double,
    effCheesePct: Int,
    effFloorPct: Int?,
    ticket: TicketContext,
    runner: Runner,
    cheese: Cheese,
    floor: Floor,
): ActionTrade.ExecuteResult {
    // A failing arm check counts as not armed.
    val armed = runCatching { LanviraSession.isArmed(chain) }.getOrDefault(false)
    return try {
        if (!armed) {
            // Thrown with a marker text so the catch below maps it to the NOT_ARMED reason.
            if (LanviraSession.needsBrowserArm()) throw IllegalStateException("NOT_ARMED")
            if (chain == "robinhood") {
                // getOrThrow moves a failed grant into the catch as well.
                LanviraSession.grantRobinhoodDelegation().getOrThrow()
            } else {
                LanviraSession.grantSessionSigner().getOrThrow()
            }
        }
        // ethAmount is sent only for robinhood; a runner with secondsLeft of 0 or less is tagged
        // offclock, otherwise pit.
        val result = ActionTrade.execute(
            ActionTrade.buyBody(
                mint = mint,
                sizeSol = stack,
                chain = chain,
                ethAmount = if (chain == "robinhood") stack else null,
                risk = JSONObject()
                    .put("rules", RiskArm.rulesForArms(mint, effCheesePct, effFloorPct, ticket.trailKeep, ticket.timeStopMin))
                    .put("runner", FillJob.runnerSnapshot(runner, cheese, floor, chain)),
                grab = JSONObject()
                    .put("entry_origin", if (runner.secondsLeft <= 0) "offclock" else "pit")
                    .put("off_clock", runner.secondsLeft <= 0)
                    .put("offer_id", runner.id),
            ),
        )
        result
    } catch (e: Throwable) {
        val raw = e.message
        // Message checks run before the ApiException checks, so a matching message wins over the
        // response body.
        val reason = when {
            raw?.contains("NEED_BROWSER_ARM") == true -> "NOT_ARMED"
            raw?.contains("NOT_ARMED") == true -> "NOT_ARMED"
            // Wallet errors keep at most the first 160 characters of the message.
            raw != null && (
                raw.contains("NO_RH_WALLET") ||
                    raw.contains("no ethereum wallet", ignoreCase = true) ||
                    raw.contains("RH wallet mismatch", ignoreCase = true)
                ) -> e.message?.take(160) ?: "Fund RH via FEED THE STASH \u2192 MOVE SOL\u2192RH before SEND"
            e is ApiException && e.body.contains("delegation_not_armed") -> "delegation_not_armed"
            // A blank body falls back to the message, then to a fixed text.
            e is ApiException -> e.body.ifBlank { e.message ?: "execute failed" }
            else -> e.message ?: "execute failed"
        }
        // Failure results carry no fill, position or signature, only the reason and an empty raw.
        ActionTrade.ExecuteResult(
            ok = false,
            chain = chain,
            fillId = null,
            positionId = null,
            ledgerStatus = null,
            signature = null,
            why = reason,
            raw = JSONObject(),
        )
    }
}
