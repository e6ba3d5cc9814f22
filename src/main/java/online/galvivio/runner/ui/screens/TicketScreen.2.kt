package online.galvivio.runner.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.galvivio.runner.ui.components.GhostButton
import online.galvivio.runner.ui.components.Label
import online.galvivio.runner.ui.components.PrimaryButton
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

/**
 * Dialog for editing one preset of the cheese, floor or stack row.
 */
@Composable private fun PresetEditor(
  row: String, index: Int, value: String, quoteByUsd: Boolean,
  unitPriceUsd: Double?, onCancel: () -> Unit, onSave: (String) -> Unit, onReset: () -> Unit
) {
  // a SOL stack is shown and edited in USD when a USD price is known
  val stackInUsd = row == "stack" && !quoteByUsd && unitPriceUsd != null
  // Keyed only on row and index, so opening another preset starts fresh, but a price or value
  // change while the dialog is open does not overwrite what the user typed.
  val text = remember(row, index) {
    mutableStateOf(
      if (stackInUsd) {
        val solN = value.toDoubleOrNull()
        // Rounds to whole dollars, so 0.5 SOL at 150.0 USD shows "75"; a value that does not parse
        // is shown unchanged.
        if (solN != null) "%.0f".format(solN * unitPriceUsd!!) else value
      } else value
    )
  }
  val accent = when (row) { "cheese" -> RT.gain; "floor" -> RT.blood; else -> RT.butter }
  val title = when (row) { "cheese" -> "TARGET ${index + 1}"; "floor" -> "FLOOR ${index + 1}"; else -> "STACK ${index + 1}" }
  val unit  = if (row == "stack") { if (quoteByUsd || stackInUsd) "USD" else "SOL" } else "%"

  // Tapping outside the dialog cancels without saving.
  androidx.compose.ui.window.Dialog(onDismissRequest = onCancel) {
    Column(
      Modifier.fillMaxWidth().clip(Radius.lg).background(RT.pit, Radius.lg)
        .border(BorderStroke(1.dp, accent), Radius.lg).padding(16.dp)
    ) {
      Label(title, color = accent, size = 9)
      Spacer(Modifier.height(4.dp))
      Label("YOUR PRESET · KEPT FOR EVERY TICKET", size = 7)
      Spacer(Modifier.height(12.dp))
      Row(verticalAlignment = Alignment.CenterVertically) {
        if (unit == "USD") Text("$", color = accent, style = displayPx(18, FontWeight.Bold))
        val presetText = presetEditorText(text)
        val presetTextStyle = TextStyle(color = accent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        val presetKeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        BasicTextField(
          value = presetText,
          onValueChange = { setPresetEditorText(text, it.filter { c -> c.isDigit() || (c == '.' && row == "stack") }.take(6)) },
          singleLine = true, keyboardOptions = presetKeyboardOptions, textStyle = presetTextStyle,
          cursorBrush = SolidColor(accent),
          modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
        )
        // USD already shows "$" before the field, so the suffix is left blank.
        Text(if (unit == "USD") "" else unit, color = RT.ashDim, style = monoPx(10, spacing = 0.14f))
      }
      Spacer(Modifier.height(14.dp))
      Row {
        Box(Modifier.weight(1f)) { GhostButton("RESET", onClick = onReset) }
        Spacer(Modifier.width(8.dp))
        // Passes the raw field text, possibly empty; when a SOL stack is edited in USD this is the
        // USD amount, not SOL.
        Box(Modifier.weight(1f)) { PrimaryButton("SAVE", Modifier, accent, accent, onClick = { onSave(presetEditorText(text)) }) }
      }
      Spacer(Modifier.height(6.dp))
      Text("CANCEL", color = RT.ashDim, style = monoPx(8, spacing = 0.14f),
        modifier = Modifier.align(Alignment.CenterHorizontally).clickable(onClick = onCancel))
    }
  }
}

private fun presetEditorText(s: MutableState<String>) = s.value
private fun setPresetEditorText(s: MutableState<String>, v: String) { s.value = v }
