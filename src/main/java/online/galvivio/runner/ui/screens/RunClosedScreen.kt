/*
 * Renders the closed-run summary as one scrollable column: a top bar, a coloured verdict and P&L
 * headline, a one-line summary, a bordered receipt and two action buttons. One tone, derived from
 * the realized P&L, colours both the verdict eyebrow and the headline figure. Figures come from
 * two sources: the nullable parameters and fields on the run row itself, such as its percentage
 * and held time. The screen holds no state of its own; its two buttons and the back arrow only
 * invoke the callbacks supplied by the caller.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.Run
import online.galvivio.runner.ui.components.GhostButton
import online.galvivio.runner.ui.components.PrimaryButton
import online.galvivio.runner.ui.components.ScreenTopBar
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.display
import online.galvivio.runner.ui.theme.mono

/**
 * Screen shown once a run has closed: the verdict, the realized P&L, and a receipt of the cash
 * that went in and came out. Two actions: "See the haul" and "Run it again" / "Grab it anyway".
 *
 * Every receipt figure is a parameter; null figures render as an em-dash.
 *
 * @param run the closing run row.
 * @param closedBy which arm closed it (shapes the verdict eyebrow).
 * @param pnl realized P&L in USD, sign-bearing; null renders the em-dash.
 * @param cashIn/cashOut/fee the receipt figures.
 */
@Composable
fun RunClosedScreen(
    run: Run,
    closedBy: ClosedBy,
    pnl: Double?,
    cashIn: Double?,
    cashOut: Double?,
    fee: Double?,
    grabAnyway: Boolean = false,
    onSeeTheHaul: () -> Unit,
    onRunItAgain: () -> Unit,
    onBack: () -> Unit,
) {
    // Zero counts as a gain, so pnl = 0.0 takes RT.gain and -0.01 takes RT.blood; a missing figure
    // gets the dim tone rather than either outcome colour.
    val lessonTone = when {
        pnl == null -> RT.ashDim
        pnl >= 0 -> RT.gain
        else -> RT.blood
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Space.screen),
    ) {
        ScreenTopBar(title = "RUN #${run.id}", onBack = onBack)

        // The backslash escapes the dollar so it prints literally before the symbol instead of
        // starting a string template.
        Text(
            text = "\$${run.symbol} · ${closedBy.verdict}",
            modifier = Modifier.padding(top = 4.dp),
            color = lessonTone,
            style = mono(size = 10, letterSpacing = 0.14f),
        )

        // The realized P&L, sign-bearing, on one line.
        Text(
            text = pnl?.let { Fmt.usdSigned(it) } ?: "—",
            modifier = Modifier.padding(top = 6.dp),
            color = lessonTone,
            maxLines = 1,
            style = display(52, FontWeight.Bold),
        )

        Text(
            text = buildString {
                // The percentage comes from the run row rather than the pnl parameter, so it can
                // show a value while the headline shows a dash; NaN marks it as absent.
                append(if (!run.pnlPct.isNaN()) Fmt.pct(run.pnlPct) else "—")
                // Unlike the receipt, this segment is dropped entirely when either cash figure is
                // missing instead of showing dashes.
                if (cashOut != null && cashIn != null) append(" · ${Fmt.usd(cashOut)} back from ${Fmt.usd(cashIn)}")
                append(" · held ${run.heldSeconds / 60} min")
            },
            modifier = Modifier.padding(top = 6.dp),
            color = RT.ash,
            style = mono(size = 12, letterSpacing = 0.02f),
        )

        Spacer(Modifier.height(16.dp))

        // ---- the receipt ----
        val receiptShape = RoundedCornerShape(10.dp)
        // Clipping before the background keeps the translucent fill inside the rounded corners,
        // and padding comes last so the lines sit inside the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(receiptShape)
                .background(Color(0x0AFFFFFF))
                .border(1.dp, RT.rail, receiptShape)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            ReceiptLine("IN", cashIn?.let { Fmt.usd(it) } ?: "—")
            ReceiptLine("OUT", cashOut?.let { Fmt.usd(it) } ?: "—")
            ReceiptLine("FEE", fee?.let { Fmt.usd(it) } ?: "—")
            // The summary line above shows only minutes, while this splits the same held time into
            // minutes and leftover seconds.
            ReceiptLine("HELD", "${run.heldSeconds / 60}m ${run.heldSeconds % 60}s")
        }

        Spacer(Modifier.height(20.dp))

        PrimaryButton(text = "SEE THE HAUL", onClick = onSeeTheHaul)
        Spacer(Modifier.height(8.dp))
        // The flag changes only the label; both labels trigger onRunItAgain.
        GhostButton(text = if (grabAnyway) "GRAB IT ANYWAY" else "RUN IT AGAIN", onClick = onRunItAgain)

        Spacer(Modifier.height(28.dp))
    }
}

/**
 * One receipt row; the weighted label absorbs all spare width, pushing the value to the right
 * edge, and the value is kept to a single line.
 */
@Composable
private fun ReceiptLine(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = RT.ash,
            style = mono(size = 9, letterSpacing = 0.10f),
        )
        Text(
            text = value,
            color = RT.ink,
            maxLines = 1,
            style = mono(size = 9, letterSpacing = 0.04f),
        )
    }
}
