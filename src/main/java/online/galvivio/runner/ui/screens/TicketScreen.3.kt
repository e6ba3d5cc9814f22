package online.galvivio.runner.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

/**
 * Percentage input whose text is owned by the caller. The caller decides what CLEAR does, and
 * nothing here parses the text.
 */
@Composable
private fun PctField(
    title: String,
    suffix: String,
    color: Color,
    value: String,
    onValueChange: (String) -> Unit,
    onClear: () -> Unit,
) {
    // Spacer and Row are emitted with no wrapper, so the caller's layout positions them.
    Spacer(Modifier.height(6.dp))
    Row(
        Modifier
            .fillMaxWidth()
            .clip(Radius.md)
            .border(BorderStroke(1.dp, color), Radius.md)
            .background(color.copy(alpha = 0.07f), Radius.md)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = color, style = displayPx(14, FontWeight.Bold))
        // The filter runs only on edits, not on the incoming value. "-12.5%" becomes "125",
        // "123456" becomes "1234", and empty text passes through. Weight 1f gives the field the
        // leftover width, pushing the suffix and CLEAR to the right.
        BasicTextField(
            value = value,
            // Keeps only digits, at most four of them.
            onValueChange = { onValueChange(it.filter(Char::isDigit).take(4)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            cursorBrush = SolidColor(color),
            textStyle = TextStyle(color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold),
            modifier = Modifier.weight(1f).padding(horizontal = 2.dp),
        )
        Text(suffix, color = RT.ashDim, style = monoPx(8, space = 0.14f))
        Spacer(Modifier.width(10.dp))
        Text("CLEAR", color = RT.ashDim, style = monoPx(8, space = 0.14f),
            modifier = Modifier.clickable(onClick = onClear))
    }
}
