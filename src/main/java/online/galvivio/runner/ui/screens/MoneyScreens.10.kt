package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

/* --------------------------------------------------------------------------
   THE TUNNEL · STUCK
   -------------------------------------------------------------------------- */

@Composable
fun TunnelStuckScreen(
    elapsedLabel: String,
    proof: String?,
    onProof: () -> Unit,
    onBridgeStatus: () -> Unit,
    onBackToPit: () -> Unit,
) {
    // The column scrolls so the button at the bottom stays reachable on short screens.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        MoneyHeader("THE TUNNEL", "STUCK", RT.amber)
        Column(Modifier.fillMaxWidth().padding(horizontal = Space.screen)) {
            Column(
                Modifier.fillMaxWidth().padding(top = deckDp(2), bottom = deckDp(7)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("⚠️", style = displayPx(26))
                Text(
                    "TAKING LONGER\nTHAN IT SHOULD",
                    style = displayPx(17, FontWeight.Bold),
                    color = RT.amber,
                    textAlign = TextAlign.Center,
                )
                // The same elapsedLabel appears again in step 1, so it should read naturally in
                // both places.
                Text(
                    "$elapsedLabel · USUAL IS 2–8",
                    style = monoPx(8, tracking = 0.07f),
                    color = RT.ashDim,
                )
            }

            // The step states are fixed: this screen always shows leaving Solana as done and
            // deBridge as the current step, whatever the elapsed time.
            StepRow(1, "Left Solana", "Confirmed $elapsedLabel ago", "done")
            StepRow(2, "With deBridge", "Not yet released", "now")
            StepRow(3, "Lands on Robinhood", "Not yet", "wait")

            Spacer(Modifier.height(deckDp(9)))
            // One shape drives both clip and border so the background and outline share the same
            // rounded corners.
            val shape = RoundedCornerShape(deckDp(9))
            Column(
                Modifier.fillMaxWidth()
                    .clip(shape)
                    .background(RT.blood.copy(alpha = 0.08f))
                    .border(1.dp, RT.blood.copy(alpha = 0.34f), shape)
                    .padding(horizontal = deckDp(10), vertical = deckDp(8)),
            ) {
                Text("WHERE YOUR MONEY IS", style = displayPx(12, FontWeight.Bold),
                     color = RT.blood)
                Spacer(Modifier.height(deckDp(3)))
                Text("It left your Solana wallet and is held by the deBridge contract. Not with Runner, and never was. We cannot release it, refund it or hurry it.",
                     style = monoPx(10.5), color = RT.ash)
                // Rule above the receipt rows.
                Spacer(Modifier.height(deckDp(6)))
                Box(Modifier.fillMaxWidth().height(1.dp).background(RT.blood.copy(alpha = 0.25f)))
                // The whole row is the tap target, and onProof fires even when proof is null, so
                // the caller must handle that case.
                Row(Modifier.fillMaxWidth().clickable { onProof() },
                    verticalAlignment = Alignment.Top) {
                    // Shows the first and last four characters, so "ABCDEFGHIJKL" becomes
                    // "ABCD…IJKL ⧉". A proof of eight characters or fewer appears with overlapping
                    // or repeated halves. A null proof shows "—".
                    val proofLabel = proof?.let { "${it.take(4)}…${it.takeLast(4)} ⧉" } ?: "—"
                    ARow("YOUR PROOF", proofLabel, RT.cyan)
                }
                Row(Modifier.fillMaxWidth().clickable { onBridgeStatus() },
                    verticalAlignment = Alignment.Top) { ARow("BRIDGE STATUS", "deBridge explorer ⧉", RT.cyan, link = true) }
            }

            Spacer(Modifier.height(deckDp(9)))
            SendButton("BACK TO THE PIT", onClick = onBackToPit, kind = "ghost")
            Spacer(Modifier.height(deckDp(20)))
        }
    }
}
