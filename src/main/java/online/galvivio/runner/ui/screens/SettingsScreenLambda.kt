/*
 * Keeps two strings, ten no-argument actions and three ints from construction, and uses them as
 * the arguments of SettingsScreenContent whenever invoke runs.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.Composable

// Forwards the captured arguments to the settings screen content.
internal class SettingsScreenLambda(
    private val text1: String,
    private val text2: String,
    private val action1: () -> Unit,
    private val action2: () -> Unit,
    private val action3: () -> Unit,
    private val action4: () -> Unit,
    private val action5: () -> Unit,
    private val action6: () -> Unit,
    private val action7: () -> Unit,
    private val action8: () -> Unit,
    private val action9: () -> Unit,
    private val action10: () -> Unit,
    private val flag1: Int,
    private val flag2: Int,
    private val flag3: Int,
) {
    @Composable
    operator fun invoke() {
        // Arguments are passed by position, so their order must match SettingsScreenContent's
        // parameter order; swapping two actions or two ints would still compile but connect the
        // wrong value.
        SettingsScreenContent(
            text1,
            text2,
            action1,
            action2,
            action3,
            action4,
            action5,
            action6,
            action7,
            action8,
            action9,
            action10,
            flag1,
            flag2,
            flag3,
        )
    }
}
