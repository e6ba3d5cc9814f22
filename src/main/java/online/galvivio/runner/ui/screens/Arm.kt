/*
 * Enumerates four arms, each pairing a display label and unit string with a tint from RT.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.ui.graphics.Color
import online.galvivio.runner.ui.theme.RT

enum class Arm(val label: String, val unit: String, val tint: Color) {
    CHEESE("CHEESE", "%", RT.gain),
    FLOOR("FLOOR", "%", RT.blood),
    TAIL("TAIL", "% DROP", RT.violet),
    CURFEW("CURFEW", "MIN", RT.cyan)
}
