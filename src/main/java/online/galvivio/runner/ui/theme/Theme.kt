package online.galvivio.runner.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Material scheme mirroring the token palette so stock Material widgets
 * pick up the token colors. Surfaces map to the dark tokens; error carries blood.
 */
private val Scheme = darkColorScheme(
    primary = RT.butter,
    onPrimary = RT.void,
    secondary = RT.cyan,
    background = RT.void,
    onBackground = RT.ink,
    surface = RT.pit,
    onSurface = RT.ink,
    error = RT.blood,
    outline = RT.rail,
)

/**
 * Runner terminal theme: dark scheme, with the status and navigation bars
 * painted in the void color.
 */
@Composable
fun RunnerTerminalTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Layout previews run in edit mode with no Activity window, so bar painting is skipped there.
    if (!view.isInEditMode) {
        SideEffect {
            // Requires the view's context to be the Activity itself; a wrapped context fails this
            // cast.
            val window = (view.context as Activity).window
            window.statusBarColor = RT.void.toArgb()
            window.navigationBarColor = RT.void.toArgb()
            // False keeps the status bar icons light against the dark void bar.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }
    MaterialTheme(
        colorScheme = Scheme,
        content = content,
    )
}
