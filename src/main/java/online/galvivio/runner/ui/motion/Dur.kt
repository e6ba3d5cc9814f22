/*
 * Holds animation timings as Int millisecond constants, ready for tween helpers such as
 * standard(durationMillis).
 */
package online.galvivio.runner.ui.motion

/** Animation durations in milliseconds. */
object Dur {
    const val WheelLoop = 2400
    const val TierUp = 600
    const val BurstRing = 500
    const val Confetti = 400
    const val CardEntry = 220
    const val CardExpire = 200
    const val TakeoverIn = 260

    const val GaitLoop = 440
    const val WatcherCrossfade = 300
    const val RaceRunner = 400
    /**
     * At 22000 ms this runs over nine times as long as WheelLoop.
     */
    const val RaysLoop = 22000
}
