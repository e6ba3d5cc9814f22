/*
 * Shows a dark full-screen overlay with three notification-style cards built from one Runner's
 * symbol, breed and form data. Tapping the first card calls onOpenRunner, while tapping the other
 * two cards or the backdrop calls onDismiss. PushCard draws each card as a stacked label, headline
 * and body.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.Runner
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.bodyPx
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

@Composable
fun PushPreviewScreen(runner: Runner, onOpenRunner: () -> Unit, onDismiss: () -> Unit) {
    // The backdrop itself is clickable, so a tap anywhere outside a card dismisses the overlay;
    // each card's own clickable handles taps on the card instead.
    Box(
        Modifier.fillMaxSize().background(Color(0xFF1A1A1C)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier.padding(top = 56.dp).padding(horizontal = 14.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PushCard(
                "RUNNER TERMINAL NOW",
                "🐀 \$${runner.symbol} RUNNING — ${runner.breed.label}",
                "Form: ${Fmt.record(runner.form.cheesed, runner.form.total)} cheesed, median peak +${runner.form.medianPeakPct}%. Closes in ${Fmt.countdown(runner.secondsLeft)}.",
                onOpenRunner,
            )
            // Apart from the runner's symbol and median peak, this card and the next use fixed
            // text, and both dismiss the overlay when tapped rather than opening the runner.
            PushCard(
                "RUNNER TERMINAL · WHO",
                "🐋 @whale.sol bought \$${runner.symbol}",
                "8.4 SOL · a rat you follow just moved.",
                onDismiss,
            )
            PushCard(
                "RUNNER TERMINAL · CHEESE",
                "⚡ CHEESED \$${runner.symbol} · +${runner.form.medianPeakPct}%",
                "Auto-sold at your cheese. Tap for the haul.",
                onDismiss,
            )
            Text(
                "TAP A CARD · TAP ELSEWHERE TO CLOSE",
                color = Color.White.copy(alpha = 0.35f),
                style = monoPx(8, ls = 0.12f),
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            )
        }
    }
}

@Composable
private fun PushCard(label: String, head: String, body: String, onClick: () -> Unit) {
    // Clip comes before background, so the fill takes the rounded Radius.xl shape. Clickable comes
    // before padding, so the whole card, padding included, is the tap target. heightIn keeps the
    // card at least Space.hit tall.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Space.hit)
            .clip(Radius.xl)
            .background(Color(0xFF2C2C2E))
            .border(1.dp, Color.White.copy(alpha = 0.08f), Radius.xl)
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Text(label, color = Color.White.copy(alpha = 0.55f), style = monoPx(8, ls = 0.14f))
        Spacer(Modifier.height(8.dp))
        Text(head, color = Color.White, style = displayPx(14, FontWeight.Bold))
        Spacer(Modifier.height(4.dp))
        Text(body, color = Color.White.copy(alpha = 0.72f), style = bodyPx(12))
    }
}
