/*
 * Carries form statistics for display: counts, medians, per-cheese hits and trajectories.
 */
package online.galvivio.runner.data

data class Form(
    val cheesed: Int,
    val total: Int,
    val medianPeakPct: Int,
    val medianTimeLabel: String,
    val hitsByCheese: Map<Cheese, Int>,
    val trajectories: List<List<Float>>,
    val median: List<Float>
) {
    /**
     * Totals 0 through 5 count as thin.
     */
    val isThin get() = total < 6
}
