/*
 * Fills the screen inside the standard padding and stacks a faded wheel mark, the given name, a
 * label built from screens, and a fixed message, centered both ways.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import online.galvivio.runner.ui.components.Body
import online.galvivio.runner.ui.components.Label
import online.galvivio.runner.ui.components.Value
import online.galvivio.runner.ui.components.WheelMark
import online.galvivio.runner.ui.theme.Space

// Placeholder shown for screens that aren't built yet.

@Composable
fun NotBuiltYet(name: String, screens: String) {
    // Center arrangement plus horizontal centering keeps the whole group in the middle of the
    // screen, whatever its width or height.
    Column(
        Modifier
            .fillMaxSize()
            .padding(Space.screen),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The alpha of 0.25 draws the mark at a quarter of full opacity.
        Box(Modifier.alpha(0.25f)) {
                            WheelMark(size = 64)
                        }
        Spacer(Modifier.height(18.dp))
        Value(name, size = 16)
        Spacer(Modifier.height(8.dp))
        // The screens text is appended as given, so screens = "3" shows "SCREENS 3".
        Label("SCREENS $screens", size = 8)
        Spacer(Modifier.height(10.dp))
        // This message is fixed and reads the same for every caller.
        Body("Not in this pass. Core flow first.", size = 12)
    }
}
