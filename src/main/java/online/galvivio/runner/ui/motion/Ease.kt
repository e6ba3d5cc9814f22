/*
 * Holds shared Easing curves: standard and decel rise fast then settle, while gait is a symmetric
 * ease-in-out.
 */
package online.galvivio.runner.ui.motion

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing

object Ease {
    val standard: Easing = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)
    val decel: Easing = CubicBezierEasing(0.16f, 0.9f, 0.3f, 1f)
    val linear: Easing = LinearEasing
    /**
     * JvmName avoids a clash, since Standard and standard would both compile to getStandard.
     */
    @get:JvmName("standardAlias") val Standard get() = standard
    @get:JvmName("linearAlias") val Linear get() = linear

    val gait: Easing = CubicBezierEasing(0.4f, 0f, 0.6f, 1f)
}
