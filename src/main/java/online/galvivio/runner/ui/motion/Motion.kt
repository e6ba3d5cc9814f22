package online.galvivio.runner.ui.motion

import android.provider.Settings
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

fun standard(durationMillis: Int): TweenSpec<Float> = tween<Float>(durationMillis, easing = Ease.standard)

fun decel(durationMillis: Int): TweenSpec<Float> = tween<Float>(durationMillis, easing = Ease.decel)

/**
 * Reduced motion: true when the system animator duration scale is 0.
 * A failed settings read counts as motion enabled.
 */
@Composable
fun reducedMotion(): Boolean {
    val ctx = LocalContext.current
    // The setting is read once per context, so a later change is not seen until ctx changes.
    return remember(ctx) {
        try {
            // The 1f default treats a missing setting as normal motion. Only an exact 0 scale
            // counts as reduced.
            Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        } catch (_: Throwable) { false }
    }
}
