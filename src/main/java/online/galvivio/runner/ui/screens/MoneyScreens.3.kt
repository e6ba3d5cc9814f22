package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

@Composable
private fun SendButton(
    label: String,
    modifier: Modifier = Modifier,
    tone: String = "butter",
    enabled: Boolean = true,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(deckDp(9))
    // Unknown tones fall back to a transparent brush, but ghost never applies any brush.
    val brush = when (tone) {
        "butter" -> Brush.horizontalGradient(listOf(Color(0xFFFFD873), Color(0xFFF5B82E)))
        "pink"   -> Brush.horizontalGradient(listOf(Color(0xFFFF6FA8), Color(0xFFFF3D8B)))
        "green"  -> Brush.horizontalGradient(listOf(Color(0xFF5CF5A6), Color(0xFF20E37C)))
        else     -> Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent))
    }
    // The ghost check comes first, so a disabled ghost button keeps ash text rather than ashDim.
    val textColor = when {
        tone == "ghost" -> RT.ash
        !enabled        -> RT.ashDim
        else            -> Color(0xFF0B0508)
    }
    // Order matters: clip comes before the backgrounds so the fill follows the rounded corners,
    // and padding comes after clickable so the whole padded area takes taps. A disabled non-ghost
    // button's later pit2 background covers the gradient.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Space.hit)
            .clip(shape)
            .then(if (tone != "ghost") Modifier.background(brush) else Modifier)
            .then(
                if (tone == "ghost" || !enabled) Modifier.border(1.dp, RT.rail, shape) else Modifier,
            )
            .then(if (!enabled && tone != "ghost") Modifier.background(RT.pit2) else Modifier)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = deckDp(if (compact) 9 else 12)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = textColor,
            style = displayPx(if (compact) 12 else 14.5, FontWeight.Bold),
        )
    }
}

// ── past note ──────────────────────────────────────────────────────────────
@Composable
private fun PastNote(label: String, modifier: Modifier = Modifier, align: TextAlign = TextAlign.Center) {
    // Fills the width so that textAlign has room to take effect.
    Text(
        label,
        modifier = modifier.fillMaxWidth().padding(top = deckDp(8)),
        color = RT.ashDim,
        textAlign = align,
        style = monoPx(7.5, tracking = 0.05f),
    )
}

// ── accent panel ───────────────────────────────────────────────────────────
@Composable
private fun AccentPanel(
    color: Color,
    title: String,
    body: String,
    bold: Boolean = true,
    children: (@Composable () -> Unit)? = null,
) {
    val shape = RoundedCornerShape(deckDp(10))
    // The fill and the border use the same accent color, at 9% and 40% alpha.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(color.copy(alpha = 0.09f))
            .border(1.dp, color.copy(alpha = 0.40f), shape)
            .padding(horizontal = deckDp(11), vertical = deckDp(9)),
    ) {
        Text(
            title,
            color = color,
            style = if (bold) displayPx(12, FontWeight.Bold) else monoPx(7.5, tracking = 0.11f),
        )
        Spacer(Modifier.height(deckDp(3)))
        // Unspecified keeps the line height from the monoPx style.
        Text(body, color = RT.ash, lineHeight = TextUnit.Unspecified, style = monoPx(10.5))
        // Extra content goes below the body inside the same tinted, padded panel. A null value
        // adds nothing.
        children?.invoke()
    }
}
