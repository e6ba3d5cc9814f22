package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

/**
 * CASHED OUT — the cash-out is on its way.
 * Shows the chain + where it went + the transaction signature,
 * which can be copied to the clipboard.
 */
@Composable
fun CashedOutScreen(amountLabel: String, chain: String, destination: String, signature: String?, onBackToPit: () -> Unit) {
    // Read here because CompositionLocal values can only be read during composition, not inside
    // the click lambda below.
    val cb = LocalClipboardManager.current
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = deckDp(20)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("💸", style = displayPx(36))
        Spacer(Modifier.height(deckDp(6)))
        Text(
            "ON ITS WAY",
            color = RT.gain,
            style = monoPx(9, letterSpacingEm = 0.16f),
        )
        Text(
            amountLabel,
            color = RT.gain,
            style = displayPx(36, FontWeight.Bold),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(deckDp(13)))
        // One shape is shared by clip and border so the fill and the outline follow the same
        // corners.
        val shape = RoundedCornerShape(deckDp(11))
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(RT.pit)
                    .border(1.dp, RT.rail, shape)
                    .padding(horizontal = deckDp(12), vertical = deckDp(10)),
        ) {
            ARow("CHAIN", chain.uppercase())
            // Keeps the first 6 and last 4 characters, e.g. "ABCDEFGHIJKL" becomes "ABCDEF…IJKL".
            // Input shorter than 10 characters repeats characters, and an empty destination shows
            // just "…".
            ARow("TO", destination.take(6) + "…" + destination.takeLast(4))
            ARow(
                "SIGNATURE",
                signature?.let { it.take(4) + "…" + it.takeLast(4) + " ⧉" } ?: "—",
                valueColor = RT.cyan,
            )
            // Fixed text, not derived from the chain or the signature.
            ARow("ARRIVES", "< 1 MIN", valueColor = RT.ash, mono = true)
        }
        Spacer(Modifier.height(deckDp(13)))
        SendButton("BACK TO THE PIT", onClick = onBackToPit, pillColor = "green")
        // The copy hint appears only when a signature exists. The SIGNATURE row shows "—"
        // otherwise, and the null check lets signature be passed as non-null below.
        if (signature != null) {
            Spacer(Modifier.height(deckDp(6)))
            Text(
                "TAP TO COPY THE SIGNATURE",
                color = RT.ashDim,
                style = monoPx(7.5, letterSpacingEm = 0.05f),
                modifier =
                    Modifier.clickable(
                        onClick = { cb.setText(AnnotatedString(signature)) },
                    ),
            )
        }
    }
}
