package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

// Amount input: a bordered row with a text field, footnote, optional tag and note pill,
// and two captions beneath it.
@Composable
private fun AmountField(
    value: String,
    footnote: String,
    highlighted: Boolean,
    leftCaption: String,
    rightCaption: String,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit = {},
    onTagClick: (() -> Unit)? = null,
    tagText: String = "⇅ USD",
    note: String? = null,
    noteActive: Boolean = false,
    onNoteClick: () -> Unit = {},
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.deckDp())
                .clip(RoundedCornerShape(10.deckDp()))
                .background(RT.pit)
                .border(
                    1.dp,
                    if (highlighted) RT.butter.copy(alpha = 0.55f) else RT.rail,
                    RoundedCornerShape(10.deckDp())
                )
                .padding(start = 11.deckDp(), top = 7.deckDp(), end = 8.deckDp(), bottom = 7.deckDp()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.deckDp())
        ) {
            // The input itself — a real focusable field with a decimal keypad.
            Box(Modifier.weight(1f), Alignment.CenterStart) {
                // The "0" is only a placeholder, drawn in the same style under the field while
                // value is empty. The value itself stays empty.
                if (value.isEmpty()) Text("0", color = RT.ashDim, maxLines = 1, style = displayPx(22, FontWeight.Bold))
                // Input is reduced to digits and one dot, then cut to 18 characters, so "12a.3.4"
                // reaches onValueChange as "12.34". The filtered text, not the raw keystrokes, is
                // passed upward, and the field shows whatever value comes back.
                BasicTextField(
                    value = value,
                    onValueChange = { raw ->
                        // Keep only digits and a single dot.
                        var s = raw.filter { it.isDigit() || it == '.' }
                        val dot = s.indexOf('.')
                        if (dot >= 0) {
                            // Only the first dot survives; digits after any later dot are kept.
                            // For example, "1.2.3" becomes "1.23".
                            s = s.substring(0, dot + 1) + s.substring(dot + 1).filter { it.isDigit() }
                        }
                        onValueChange(s.take(18))
                    },
                    textStyle = displayPx(22, FontWeight.Bold)
                        .copy(color = RT.ink),
                    cursorBrush = SolidColor(RT.butter),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { onDone() }),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            Text(footnote, color = RT.ash, maxLines = 1, style = monoPx(9, spacing = 0.10f))
            // The tag appears only when a click handler is given. Without one, tagText is ignored.
            if (onTagClick != null) {
                // The minimum height of Space.hit keeps a usable touch target, even though the
                // label text is tiny.
                Box(
                    Modifier
                        .heightIn(min = Space.hit)
                        .clip(RoundedCornerShape(6.deckDp()))
                        .border(1.dp, RT.cyan.copy(alpha = 0.4f), RoundedCornerShape(6.deckDp()))
                        .clickable { onTagClick() }
                        .padding(horizontal = 7.deckDp()),
                    Alignment.Center
                ) {
                    Text(tagText, color = RT.cyan, maxLines = 1, style = monoPx(7.5, spacing = 0.08f))
                }
            }
            // Optional note pill, clickable only while active.
            if (note != null) {
                // An inactive note still takes space in the row, drawn faint and greyed.
                Box(
                    Modifier
                        .heightIn(min = Space.hit)
                        .clip(RoundedCornerShape(7.deckDp()))
                        .then(
                            if (noteActive)
                                Modifier.background(
                                    Brush.horizontalGradient(
                                        listOf(Color(0xFFFFD873), Color(0xFFF5B82E))
                                    )
                                )
                            else Modifier.background(Color(0x0FFFFFFF))
                        )
                        .clickable(enabled = noteActive) { onNoteClick() }
                        .padding(horizontal = 10.deckDp()),
                    Alignment.Center
                ) {
                    Text(
                        note,
                        color = if (noteActive) Color(0xFF0B0508) else RT.ashDim,
                        maxLines = 1,
                        style = displayPx(11, FontWeight.Bold)
                    )
                }
            }
        }
        // Captions under the field.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 4.deckDp()),
            horizontalArrangement = Arrangement.spacedBy(8.deckDp()),
            verticalAlignment = Alignment.Top
        ) {
            // The left caption takes the remaining width and may wrap without a line limit. The
            // right caption is capped at two lines.
            Text(
                leftCaption,
                color = RT.ashDim,
                style = monoPx(7, spacing = 0.06f),
                modifier = Modifier.weight(1f)
            )
            Text(rightCaption, color = RT.ashDim, maxLines = 2, style = monoPx(7, spacing = 0.06f))
        }
    }
}

/**
 * Null or strings under 8 characters become a dash. Otherwise the first and last four are kept, so
 * "abcdefghij" gives "abcd…ghij". Exactly 8 characters are not shortened; an ellipsis is only
 * inserted.
 */
private fun shortAddr(a: String?): String =
    if (a == null || a.length < 8) "—" else "${a.take(4)}…${a.takeLast(4)}"

/**
 * String.format uses the default locale, so the decimal separator follows it. 1.23456 renders as
 * "1.2346", and null renders as a dash.
 */
private fun fmt4(v: Double?): String =
    if (v == null) "—" else String.format("%.4f", v)
