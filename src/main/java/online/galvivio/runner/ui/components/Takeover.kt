/*
 * Draws a full-screen celebratory layer: a radial colour bloom on a dark background, an optional
 * spinning fan of rays and a fixed scatter of tilted rectangles, all under a horizontally centred,
 * scrollable text column that ends with caller content. The main Takeover decides whether the
 * moving layers appear, and the second overload only maps other parameter names onto it. Rays
 * redraws each frame from an infinite transition's angle. Confetti draws a list built once per
 * composition from a fixed seed.
 */
package online.galvivio.runner.ui.components

import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import online.galvivio.runner.ui.motion.Ease
import online.galvivio.runner.ui.motion.reducedMotion
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.bodyPx
import online.galvivio.runner.ui.theme.glowText
import online.galvivio.runner.ui.theme.monoPx

/**
 * Full-screen ceremonial layer.
 *
 * Radial bloom centred ~40% down the screen, with optional rays and confetti
 * behind a centred, scrollable column of text and [content].
 */
@Composable
fun Takeover(
    color: Color,
    kicker: String,
    headline: String,
    modifier: Modifier = Modifier,
    body: String? = null,
    animated: Boolean = false,
    headlineSize: Int = 44,
    glow: Color = RT.ink,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    val reduced = reducedMotion()
    // Effects run only when the caller asks for animation and reducedMotion() returns false; the
    // bloom and text show either way.
    val fx = animated && !reduced
    Box(modifier.fillMaxSize().background(RT.void)) {
        // The bloom centre at 40% of the height matches the default originY of Rays, so the rays
        // spread from the brightest point; on a 1080×2400 px canvas the centre is (540, 960) and
        // the radius is 2400 × 0.72 = 1728 px.
        Canvas(Modifier.fillMaxSize()) {
            drawRect(
                Brush.radialGradient(
                    listOf(color.copy(alpha = .45f), Color.Transparent),
                    center = Offset(size.width * .5f, size.height * .4f),
                    radius = size.maxDimension * .72f,
                ),
            )
        }
        // Rays and Confetti are drawn after the bloom and before the Column, so they sit between
        // the background and the text.
        if (fx) Rays(color)
        if (fx) Confetti(color)
        // verticalScroll lets tall content scroll instead of being cut off, and Arrangement.Top
        // stacks items from the top rather than centring them.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = Space.screen, vertical = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(20.dp))
            Text(
                kicker.uppercase(),
                style = monoPx(10, FontWeight.Medium, tracking = .28f),
                color = color,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(14.dp))
            // The line height switches at a size of 40: the default 44 gets 34.dp, while 32 gets
            // 22.dp.
            val lineHeightDp = if (headlineSize >= 40) 34.dp else 22.dp
            Text(
                headline,
                style = glowText(glow, headlineSize, lineHeightDp),
                textAlign = TextAlign.Center,
            )
            // The body text and its spacer appear only when a body is given.
            if (body != null) {
                Spacer(Modifier.height(12.dp))
                Text(
                    body,
                    style = bodyPx(12),
                    color = RT.ash,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.widthIn(max = 280.dp),
                )
            }
            Spacer(Modifier.height(24.dp))
            content()
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** [Takeover] under the names the outcome screens use. */
@Composable
fun Takeover(
    c: Color, label: String, headline: String, sublabel: String? = null,
    screamHeadline: Boolean = false, headSize: Int = 44, burstColor: Color = RT.ink,
    content: @Composable ColumnScope.() -> Unit = {},
) = Takeover(c, label, headline, body = sublabel, animated = screamHeadline, headlineSize = headSize, glow = burstColor, content = content)

/** Rotating ray fan around a point at [originY] of the height. */
@Composable
fun TakeoverRays(color: Color, originY: Float = .4f) {
    // Public wrapper so other screens can show the ray fan alone, with an adjustable vertical
    // origin.
    Rays(color, originY)
}

@Composable
private fun Rays(color: Color, originY: Float = .4f) {
    val inf = rememberInfiniteTransitionCompat()
    // One full turn takes 22 s at a steady speed; because 360° looks the same as 0°, restarting
    // shows no jump.
    val rot by inf.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(22_000, easing = Ease.Linear), RepeatMode.Restart),
        label = "rays",
    )
    Canvas(Modifier.fillMaxSize()) {
        val cx = size.width / 2f
        val cy = size.height * originY
        val len = size.maxDimension
        // Rotating the whole drawing about the origin spins every wedge at once, so the wedge
        // angles never need recomputing.
        rotate(rot, pivot = Offset(cx, cy)) {
            // Each wedge spans 10° and starts 20° after the last, leaving equal gaps: the starts
            // 0, 20, …, 340 give 18 wedges.
            var deg = 0f
            while (deg < 360f) {
                val a = Math.toRadians(deg.toDouble())
                val b = Math.toRadians((deg + 10f).toDouble())
                drawPath(
                    Path().apply {
                        moveTo(cx, cy)
                        // Wedge length is the larger canvas side; at the 1080×2400 origin above,
                        // the farthest corner is about 1538 px away, so the tips run past the
                        // screen edges.
                        lineTo(cx + (len * cos(a)).toFloat(), cy + (len * sin(a)).toFloat())
                        lineTo(cx + (len * cos(b)).toFloat(), cy + (len * sin(b)).toFloat())
                        close()
                    },
                    color.copy(alpha = .22f),
                )
                deg += 20f
            }
        }
    }
}

@Composable
private fun Confetti(color: Color) {
    // Static seeded set of rectangles in a fixed layout.
    val pieces = remember28()
    Canvas(Modifier.fillMaxSize()) {
        // Each rectangle turns about its own top-left corner, which is also where it is placed.
        pieces.forEach { (xPct, yPct, rot) ->
            rotate(rot, pivot = Offset(size.width * xPct, size.height * yPct)) {
                drawRect(
                    color.copy(alpha = .75f),
                    topLeft = Offset(size.width * xPct, size.height * yPct),
                    size = Size(7.dp.toPx(), 11.dp.toPx()),
                )
            }
        }
    }
}

@Composable
private fun remember28(): List<Triple<Float, Float, Float>> = remember {
    // The fixed seed gives the same 28 pieces on every run. Horizontal position covers the full
    // width, vertical position the top 70% of the height, and the tilt ranges from 0 to 360°.
    val rnd = Random(4471)
    List(28) {
        Triple(rnd.nextFloat(), rnd.nextFloat() * .7f, rnd.nextFloat() * 360f)
    }
}

/**
 * Each call creates its own infinite transition under the label "takeover".
 */
@Composable
private fun rememberInfiniteTransitionCompat(): InfiniteTransition =
    rememberInfiniteTransition("takeover")
