package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.deckDp
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

// Withdrawal confirmation sheet: the destination address, amount, fee and receive rows,
// an optional error, and the sign and cancel buttons.
@Composable
fun WithdrawSignScreen(
    chain: String,
    destination: String,
    amountLabel: String,
    networkFeeLabel: String,
    theyReceiveLabel: String,
    fromAddress: String?,
    signing: Boolean,
    errorMessage: String?,
    onSign: () -> Unit,
    onCancel: () -> Unit,
) {
    // Arrangement.Bottom pushes the sheet against the bottom edge of the full-size column.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Bottom) {
        // bottom sheet with rounded top corners
        val sheetShape = RoundedCornerShape(topStart = deckDp(18), topEnd = deckDp(18))
        // The clip comes before the background so the fill follows the rounded top corners. The
        // border reuses the same shape to match.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(sheetShape)
                .background(RT.pit)
                .border(1.dp, RT.rail, sheetShape)
                .padding(horizontal = deckDp(15))
                .padding(top = deckDp(15), bottom = deckDp(19)),
        ) {
            // drag handle
            Box(
                Modifier
                    .padding(bottom = deckDp(9))
                    .width(deckDp(34))
                    .height(deckDp(4))
                    .clip(RoundedCornerShape(deckDp(3)))
                    .background(Color(0x7393A9C4))
                    .align(Alignment.CenterHorizontally)
            )
            Text("CONFIRM THE ADDRESS", color = RT.ink, style = displayPx(15, FontWeight.Bold))
            Spacer(Modifier.height(deckDp(2)))
            // A null fromAddress renders as "—…" with an empty suffix. Otherwise the first and
            // last four characters are kept, e.g. "0x12ab34cd" shows as "0x12…34cd"; addresses
            // shorter than eight characters repeat characters across the ellipsis.
            Text(
                "LANVIRA \u00b7 ${chain.uppercase()} \u00b7 SIGNING FROM ${fromAddress?.take(4) ?: "\u2014"}" +
                    "\u2026${fromAddress?.takeLast(4) ?: ""}",
                color = RT.ashDim, style = monoPx(7.5),
            )

            Spacer(Modifier.height(deckDp(11)))
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(deckDp(10)))
                    .background(RT.blood.copy(alpha = 0.08f))
                    .border(1.dp, RT.blood.copy(alpha = 0.4f), RoundedCornerShape(deckDp(10)))
                    .padding(horizontal = deckDp(12), vertical = deckDp(10)),
            ) {
                Text("SENDING TO", color = RT.blood, style = monoPx(7, letterSpacing = 0.12f))
                Spacer(Modifier.height(deckDp(5)))
                // Unlike the signing address, the destination is shown in full and never trimmed.
                Text(destination, color = RT.ink, style = monoPx(12))
            }

            Spacer(Modifier.height(deckDp(10)))
            // Amount / fee / receive
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(deckDp(10)))
                    .background(Color(0xFF080D15))
                    .border(1.dp, RT.rail, RoundedCornerShape(deckDp(10)))
                    .padding(horizontal = deckDp(12), vertical = deckDp(8)),
            ) {
                ARow("AMOUNT", amountLabel)
                ARow("NETWORK FEE", networkFeeLabel, RT.ash)
                ARow("THEY RECEIVE", theyReceiveLabel, RT.gain, true)
            }

            // The spacer sits inside the condition so no gap is left when there is no error.
            if (errorMessage != null) {
                Spacer(Modifier.height(deckDp(8)))
                Text(errorMessage, color = RT.blood, style = monoPx(7.5))
            }

            Spacer(Modifier.height(deckDp(11)))
            // While signing is true, both buttons are inactive and the label changes, so a second
            // sign or a cancel cannot start mid-signature.
            SendButton(
                label = if (signing) "SIGNING\u2026" else "SIGN AND SEND",
                tone = "pink", active = !signing, onClick = onSign,
            )
            Spacer(Modifier.height(deckDp(6)))
            SendButton("CANCEL", tone = "ghost", active = !signing, dim = true, onClick = onCancel)

            PastNote("A SENT WITHDRAWAL CANNOT BE RECALLED BY ANYONE.")
        }
    }
}
