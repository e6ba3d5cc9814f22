/*
 * Wraps a text field's inner content and emits the MIN hint before it, based on customText read at
 * recomposition.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.displayPx

// decoration box: shows the MIN hint while no custom text has been entered
internal class TicketScreenLabel(private val minLabel: String, private val customText: MutableState<String>) {
  @Composable
  public operator fun invoke(inner: @Composable () -> Unit) {
    // Reading the state here redraws the hint as typing changes it; whitespace-only text already
    // hides it.
    if (customText.value.isEmpty()) {
      Text(text = "MIN $minLabel", color = RT.ashDim, style = displayPx(11, FontWeight.Bold))
    }
    // Called unconditionally, so the field renders whether or not the hint shows.
    inner()
  }
}
