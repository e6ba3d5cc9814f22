/*
 * Draws the brand wheel on a Canvas: a tyre ring and 36 tread notches inside a rotation transform,
 * then a tier-coloured hub and a small dot outside it. The rotation angle comes from an infinite
 * transition that runs only when animate is true and reducedMotion() is false; otherwise the angle
 * stays 0. All geometry scales from half the canvas's smaller side, so size is the only dimension
 * callers control.
 */
package online.galvivio.runner.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin
import online.galvivio.runner.data.Tier
import online.galvivio.runner.ui.motion.Ease
import online.galvivio.runner.ui.motion.reducedMotion
import online.galvivio.runner.ui.theme.RT

/**
 * WheelMark — the brand wheel. Tyre + a
 * ring of notches + a tier-colour hub. Optional slow spin when `animate`.
 */
@Composable
fun WheelMark(size: Int, tier: Tier = Tier.STREET_RAT, animate: Boolean = false) {
    // One full turn takes 2400 ms with linear easing, then restarts from 0, so the spin speed
    // stays even. The transition exists only in this branch.
    val rot = if (animate && !reducedMotion()) {
        val t = rememberInfiniteTransition(label = "wheel")
        t.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(2_400, easing = Ease.linear), RepeatMode.Restart),
            label = "wheelSpin",
        ).value
    } else 0f

    Canvas(Modifier.size(size.dp)) {
        val cx = this.size.width / 2f
        val cy = this.size.height / 2f
        // Taking the radius from the smaller side keeps the wheel round on a non-square canvas.
        // For example, size 48 at density 2 gives r = 48 px.
        val r = this.size.minDimension / 2f
        // Pivoting on the centre makes the tyre and notches spin in place rather than orbit a
        // corner.
        withTransform({ rotate(rot, pivot = androidx.compose.ui.geometry.Offset(cx, cy)) }) {
            // tyre
            drawCircle(Color(0xFF4C6284), radius = r * 0.92f, center = androidx.compose.ui.geometry.Offset(cx, cy), style = Stroke(width = r * 0.16f))
            // tread notches
            val notches = 36
            for (i in 0 until notches) {
                // Notches are 10 degrees apart (360 / 36). For example, i = 9 gives 90 degrees,
                // which points straight down because canvas y grows downward.
                val a = Math.toRadians((i * (360.0 / notches)))
                // Each notch runs from 72% to 84% of r. It ends exactly at the inner edge of the
                // tyre stroke, which is centred at 92% with width 16%, so it spans 84% to 100%.
                val r1 = r * 0.72f
                val r2 = r * 0.84f
                // Every third notch (0, 30, 60 degrees and so on) is major, giving 12 butter
                // notches and 24 faint ones.
                val major = i % 3 == 0
                drawLine(
                    color = if (major) RT.butter else Color(0xFFCBD9EC).copy(alpha = 0.5f),
                    start = androidx.compose.ui.geometry.Offset(cx + (r1 * cos(a)).toFloat(), cy + (r1 * sin(a)).toFloat()),
                    end = androidx.compose.ui.geometry.Offset(cx + (r2 * cos(a)).toFloat(), cy + (r2 * sin(a)).toFloat()),
                    strokeWidth = r * 0.05f,
                )
            }
        }
        // hub — drawn outside the rotation, so it stays upright
        drawCircle(tier.color, radius = r * 0.30f, center = androidx.compose.ui.geometry.Offset(cx, cy))
        // A highlight dot up and right of centre. Its centre sits about 0.13r from the middle, and
        // 0.13 + 0.09 < 0.30, so it stays inside the hub.
        drawCircle(RT.gain, radius = r * 0.09f, center = androidx.compose.ui.geometry.Offset(cx + r * 0.10f, cy - r * 0.08f))
    }
}
