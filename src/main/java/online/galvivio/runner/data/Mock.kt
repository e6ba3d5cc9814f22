/*
 * Builds fixed sample data in memory: four runners, three open runs and one rat. Every chart
 * series comes from walk, a seeded random walk, so a given seed always yields the same points.
 * form gives each runner twelve peer trajectories from trajectories, rescaled around 1, and picks
 * the median path by final value. The private helpers run from the property initializers, so all
 * of this is computed once, on first access to Mock.
 */
package online.galvivio.runner.data

import kotlin.random.Random

/** In-memory sample data. */
object Mock {
    const val SEASON = 3
    const val RATS_RACING = 1204
    const val PAIRS_WATCHED = 4128

    val runners = listOf(
        Runner("r-1", "BONKZ", "bonk zero", 94, Breed.SWARM, "4m OLD", 47,
            form(7, 8, 71, "4m12"), 412, 7, "CLEAN", "LOCKED", walk(11, drift = .42f), 70f, 22f, 112),
        Runner("r-2", "SEWER", "sewer coin", 81, Breed.PACK3, "9m OLD", 18,
            form(3, 6, 44, "6m02"), 188, 3, "CLEAN", "LOCKED", walk(21, drift = .18f), 48f, 15f, 62),
        Runner("r-3", "GNAW", "gnaw", 76, Breed.TWIN, "2m OLD", 9,
            form(5, 5, 31, "3m48"), 64, 1, "CLEAN", "BURNED", walk(31, drift = .08f), 31f, 9f, 82),
        Runner("r-4", "CRUMB", "crumb", 68, Breed.LONER, "14m OLD", 4,
            form(9, 4, 22, "8m30"), 21, 0, "WATCH", "LOCKED", walk(41, drift = -.05f), 84f, 40f, 19),
    )

    val openRuns = listOf(
        Run("10394", "BONKZ", "bonk zero", 0.50, 0.00418, 0.00548, Cheese.WEDGE, Floor.STEADY, 252, walk(61, drift = .5f)),
        Run("10392", "SEWER", "sewer coin", 0.25, 0.00092, 0.00081, Cheese.NIBBLE, Floor.SCARED, 620, walk(62, drift = -.3f)),
        Run("10388", "GNAW", "gnaw", 1.00, 0.01140, 0.01199, Cheese.WHEEL, Floor.OFF, 1140, walk(63, drift = .2f)),
    )

    val rat = Rat("sewer47", 4471, Tier.STREET_RAT, 4, 2.418, 1.0)

    /**
     * Starts at 0.5, and each step adds noise within ±0.045, drift/n and a small sine term, so
     * drift is the total pull over n steps; for example, drift .42 over 44 steps adds about .0095
     * per step.
     */
    private fun walk(seed: Int, n: Int = 44, drift: Float = .35f): List<Float> {
        val r = Random(seed)
        var v = 0.5f
        return List(n) {
            v += (r.nextFloat() - 0.5f) * 0.09f + drift / n + kotlin.math.sin(it * 0.4f) * 0.006f
            // Only the emitted point is clamped; the running value keeps drifting.
            v.coerceIn(.04f, .96f)
        }
    }

    /**
     * Peer i gets seed seed*31+i and drift (i - count/2)*.12, so with 12 peers the drifts run from
     * -.72 to +.66; each point maps through (v-0.5)/0.56+1, which sends 0.5 to 1.0 and the clamp
     * bounds .04 and .96 to about 0.18 and 1.82.
     */
    private fun trajectories(seed: Int, count: Int = 12): List<List<Float>> =
        List(count) { walk(seed * 31 + it, n = 34, drift = (it - count / 2) * .12f).map { v -> (v - 0.5f) / 0.56f + 1f } }

    /**
     * Sorts by last point and takes index size/2, which is index 6 of 12 (the upper of the two
     * middle paths); an empty list would throw.
     */
    private fun medianOf(paths: List<List<Float>>): List<Float> =
        paths.sortedBy { it.last() }[paths.size / 2]

    /**
     * total is fixed at 12, and the WEDGE hit count is set to cheesed.
     */
    private fun form(seed: Int, cheesed: Int, peak: Int, time: String): Form {
        val peers = trajectories(seed)
        return Form(
            cheesed = cheesed,
            total = 12,
            medianPeakPct = peak,
            medianTimeLabel = time,
            hitsByCheese = mapOf(
                Cheese.CRUMB to 11, Cheese.NIBBLE to 9, Cheese.WEDGE to cheesed,
                Cheese.WHEEL to 3, Cheese.FEAST to 1, Cheese.BANQUET to 0,
            ),
            trajectories = peers,
            median = medianOf(peers),
        )
    }
}
