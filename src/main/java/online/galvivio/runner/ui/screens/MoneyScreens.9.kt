package online.galvivio.runner.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.text.font.FontWeight
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

// Screen shown while a transfer is on its way: header, status text, the three step rows,
// a notice panel and the back button.
@Composable
fun InTheTunnelScreen(amountLabel: String, elapsedLabel: String, signature: String?, onBackToPit: () -> Unit) {
    // The outer column scrolls so the back button stays reachable on short screens.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        MoneyHeader("IN THE TUNNEL", amountLabel)
        Column(Modifier.fillMaxWidth().padding(horizontal = Space.screen)) {
            Column(Modifier.fillMaxWidth().padding(top = deckDp(4), bottom = deckDp(8)), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🕳️", style = displayPx(28))
                Text("ON ITS WAY", color = RT.ink, style = displayPx(18, FontWeight.Bold))
                // The two-to-eight-minute range is fixed text; only elapsedLabel changes.
                Text("USUALLY 2–8 MINUTES · $elapsedLabel ELAPSED", color = RT.amber, style = monoPx(8, letterSpacingEm = 0.08f))
            }
            // Shortens the signature to its first and last four characters, e.g. "abcdefgh12"
            // becomes "abcd…gh12"; a null signature shows "Signed", and one under eight characters
            // repeats letters.
            val signed = signature?.let { "Signature ${it.take(4)}…${it.takeLast(4)} ⧉" } ?: "Signed"
            // The step states are fixed here: step one is always done, step two always current and
            // step three always waiting, whatever the elapsed time.
            StepRow(1, "Left Solana", signed, "done")
            StepRow(2, "With deBridge", "Waiting on their relayer", "now")
            StepRow(3, "Lands on Robinhood", "Nothing to do, it just appears", "wait")
            Spacer(Modifier.height(deckDp(9)))
            AccentPanel(RT.amber, "YOU CAN CLOSE THE APP", "The bridge needs neither us nor you. We will push you when it lands, and your Solana balance is still yours meanwhile.", false)
            Spacer(Modifier.height(deckDp(8)))
            SendButton("BACK TO THE PIT", variant = "ghost", onClick = onBackToPit)
            Spacer(Modifier.height(deckDp(20)))
        }
    }
}
