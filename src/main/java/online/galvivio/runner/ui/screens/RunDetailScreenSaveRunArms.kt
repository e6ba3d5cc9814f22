/*
 * Sends a run's risk arms to the server and reports the outcome through callbacks. The saving flag
 * is cleared first, then the sheet closes on success or an error is set.
 */
package online.galvivio.runner.ui.screens

import online.galvivio.runner.data.Run
import online.galvivio.runner.net.RiskArm

internal suspend fun saveRunArms(run: Run, v: ArmValues, armsSaving: (Boolean) -> Unit, armsError: (String?) -> Unit, armsSheet: (Arm?) -> Unit) {
  // A run with no positionId is sent with id 0.
  val useBackendId = run.positionId ?: 0L
  val result = RiskArm.saveArms(useBackendId, run.mint, v.cheesePct, v.floorPct, v.tailKeep, v.curfewMin)
  armsSaving(false)
  if (result.ok) { armsSheet(null) } else { armsError(result.why ?: "SAVE FAILED") }
}
