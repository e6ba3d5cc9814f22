package online.galvivio.runner.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

/**
 * Number pad dialog: digits, a point when [decimals] > 0, and backspace. [validate] names what is
 * wrong with the typed number (null = fine); DONE hands an accepted number to [onConfirm].
 */
@Composable
fun NumPad(
    title: String,
    unit: String,
    initialDisplay: String,
    decimals: Int,
    validate: (Double) -> String?,
    onConfirm: (Double) -> Unit,
    onDismiss: () -> Unit,
) {
    var text by remember { mutableStateOf(initialDisplay) }
    val value = text.toDoubleOrNull()
    val error = value?.let(validate)
    val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", if (decimals > 0) "." else "", "0", "⌫")

    fun press(k: String) {
        text = when {
            k == "⌫" -> text.dropLast(1)
            k == "." -> if ('.' in text) text else text.ifEmpty { "0" } + "."
            // No more digits after the point than decimals allows.
            '.' in text && text.substringAfter('.').length >= decimals -> text
            else -> if (text == "0") k else text + k
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().clip(Radius.lg).background(RT.pit, Radius.lg)
                .border(BorderStroke(1.dp, RT.rail), Radius.lg).padding(16.dp)
        ) {
            Label(title, size = 9)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(text.ifEmpty { "0" }, color = if (error != null) RT.blood else RT.ink,
                    style = displayPx(24, FontWeight.Bold), modifier = Modifier.weight(1f))
                Text(unit, color = RT.ashDim, style = monoPx(10, letterSpacing = 0.14f))
            }
            Text(error ?: "", color = RT.blood, style = monoPx(8, letterSpacing = 0.08f),
                modifier = Modifier.padding(top = 4.dp))
            Spacer(Modifier.height(10.dp))
            keys.chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { k ->
                        Box(
                            Modifier.weight(1f).height(Space.hit).clip(Radius.md)
                                .then(if (k.isEmpty()) Modifier else Modifier.background(RT.pit2, Radius.md).clickable { press(k) }),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(k, color = RT.ink, style = displayPx(16, FontWeight.Bold))
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
            }
            Spacer(Modifier.height(8.dp))
            Row {
                Box(Modifier.weight(1f)) { GhostButton("CANCEL", onClick = onDismiss) }
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f)) {
                    PrimaryButton("DONE", enabled = value != null && error == null, onClick = { value?.let(onConfirm) })
                }
            }
        }
    }
}
