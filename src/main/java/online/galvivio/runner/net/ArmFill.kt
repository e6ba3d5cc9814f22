package online.galvivio.runner.net

import kotlinx.coroutines.CoroutineScope

import online.galvivio.runner.data.Cheese
import online.galvivio.runner.data.Floor
import online.galvivio.runner.data.Runner

import org.json.JSONObject

/**
 * Arms the risk worker for a confirmed fill:
 *  - [staged] given: awaits the server arm for that staged payload.
 *  - else: puts and arms the position from a snapshot of the runner built by
 *    [FillJob.runnerSnapshot].
 */
suspend fun CoroutineScope.armFill(staged: JSONObject?, pid: Long, mint: String, cheese: Cheese, floor: Floor, runner: Runner, chain: String): RiskArm.Result {
    // With a staged payload only pid and staged are used; the other arguments matter only for the
    // put-and-arm path.
    if (staged != null) return FillJob.awaitServerArm(pid, staged)
    val snap = FillJob.runnerSnapshot(runner, cheese, floor, chain)
    return RiskArm.putAndArm(pid, mint, cheese, floor, snap)
}
