/*
 * Maps each Arm constant to one nullable field, letting callers read or replace a single arm
 * generically.
 */
package online.galvivio.runner.ui.screens

/** One value per arm; null means the arm is not set. */
data class ArmValues(
    val cheesePct: Int? = null,
    val floorPct: Int? = null,
    val tailKeep: Int? = null,
    val curfewMin: Int? = null
) {
    fun of(arm: Arm): Int? = when (arm) {
        Arm.CHEESE -> cheesePct
        Arm.FLOOR -> floorPct
        Arm.TAIL -> tailKeep
        Arm.CURFEW -> curfewMin
    }

    /**
     * Returns a copy with only that arm changed; passing null clears it.
     */
    fun with(arm: Arm, v: Int?): ArmValues = when (arm) {
        Arm.CHEESE -> copy(cheesePct = v)
        Arm.FLOOR -> copy(floorPct = v)
        Arm.TAIL -> copy(tailKeep = v)
        Arm.CURFEW -> copy(curfewMin = v)
    }
}
