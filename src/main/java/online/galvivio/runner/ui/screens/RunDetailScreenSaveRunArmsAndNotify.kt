/*
 * Saves risk arms like saveRunArms. On success it also copies the saved values into LocalRuns and
 * calls onRunChanged before closing the sheet.
 */
package online.galvivio.runner.ui.screens

import online.galvivio.runner.data.LocalRuns
import online.galvivio.runner.data.Run
import online.galvivio.runner.net.RiskArm

internal suspend fun saveRunArmsAndNotify(run: Run, v: ArmValues, onRunChanged: () -> Unit, armsSaving: (Boolean) -> Unit, armsError: (String?) -> Unit, armsSheet: (Arm?) -> Unit) {
  val useBackendId = run.positionId ?: 0L
  val result = RiskArm.saveArms(useBackendId, run.mint, v.cheesePct, v.floorPct, v.tailKeep, v.curfewMin)
  armsSaving(false)
  if (result.ok) {
    // This is stored before onRunChanged fires, so that callback never runs while the local values
    // are still the old ones.
    LocalRuns.setTailCurfewFromServer(run.id, v.tailKeep, v.curfewMin, v.cheesePct, v.floorPct)
    onRunChanged(); armsSheet(null)
  } else {
    // A failure with no why text shows the fixed SAVE FAILED message.
    armsError(result.why ?: "SAVE FAILED")
  }
}
