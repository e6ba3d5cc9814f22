/*
 * Renders a scrollable screen of a runner's past form: identity, a chart of past runners, a
 * legend, summary stats, a per-tier hit-rate ladder and a caution note. The only local state is
 * `selected`, the chosen Cheese tier. The ladder's onSelect callback writes it, and the chart
 * ceiling, legend entry, admonition text and button callback all read it, so one tap updates them
 * together on recomposition. Navigation is left to the caller through onBack and onTakeTicket,
 * which receives the tier selected when the button is tapped.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.Locale

import online.galvivio.runner.data.Cheese
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.Runner
import online.galvivio.runner.ui.components.FormSpaghetti
import online.galvivio.runner.ui.components.HitRateLadder
import online.galvivio.runner.ui.components.BreedBadge
import online.galvivio.runner.ui.components.Label
import online.galvivio.runner.ui.components.PrimaryButton
import online.galvivio.runner.ui.components.ScreenTopBar
import online.galvivio.runner.ui.components.StatTile
import online.galvivio.runner.ui.components.Surface
import online.galvivio.runner.ui.components.TokenAvatar
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Radius
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.displayPx
import online.galvivio.runner.ui.theme.monoPx

@Composable
fun FormScreen(
    runner: Runner,
    onTakeTicket: (Cheese) -> Unit,
    onBack: () -> Unit,
) {
    val form = runner.form
    // WEDGE is the preselected tier until the user taps the ladder. Plain remember keeps the
    // choice across recompositions but not across configuration changes, so rotation resets it to
    // WEDGE.
    var selected by remember { mutableStateOf(Cheese.WEDGE) }

    // The whole column scrolls because its fixed sections can be taller than the screen.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Space.screen),
    ) {
        ScreenTopBar("THE FORM", onBack = onBack)

        // identity row with breed badge
        Row(verticalAlignment = Alignment.CenterVertically) {
            TokenAvatar(runner.symbol, size = 28, mint = runner.mint)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                // The first $ is a literal dollar sign and the second opens the template, so
                // symbol ABC displays as $ABC.
                Text("$${runner.symbol}", style = displayPx(15, FontWeight.Bold), color = RT.ink)
                Text(
                    "SIGNAL · ${runner.name.uppercase(Locale.ROOT)}",
                    style = monoPx(8, letterSpacingEm = 0.04f),
                    color = RT.ashDim,
                )
            }
            BreedBadge(runner.breed)
        }
        Spacer(Modifier.height(10.dp))

        // section header
        Row(verticalAlignment = Alignment.CenterVertically) {
            // form.total feeds this header, the legend and the admonition, so all three always
            // show the same count.
            Label("LAST ${form.total} RUNNERS", size = 8, letterSpacingEm = 0.2f)
            Spacer(Modifier.width(6.dp))
            Text("· NORMALISED TO ENTRY", style = monoPx(8, letterSpacingEm = 0.14f), color = RT.gain)
        }
        Spacer(Modifier.height(8.dp))

        // spaghetti chart of past runners, with the selected cheese's target
        FormSpaghetti(form, ceiling = selected.pct)
        Spacer(Modifier.height(7.dp))

        // legend
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.width(12.dp).height(2.dp).background(RT.butter))
            Spacer(Modifier.width(4.dp))
            Text("MEDIAN", style = monoPx(8, letterSpacingEm = 0.08f), color = RT.ashDim)
            Spacer(Modifier.width(12.dp))
            Box(Modifier.width(12.dp).height(2.dp).background(RT.ash.copy(alpha = 0.5f)))
            Spacer(Modifier.width(4.dp))
            Text("${form.total} PAST RUNNERS", style = monoPx(8, letterSpacingEm = 0.08f), color = RT.ashDim)
            Spacer(Modifier.width(12.dp))
            Box(Modifier.width(12.dp).height(2.dp).background(RT.gain))
            Spacer(Modifier.width(4.dp))
            // For a tier whose pct is 25, this line reads +25% followed by the tier label, in the
            // same colour as its legend swatch.
            Text("+${selected.pct}% ${selected.label}", style = monoPx(8, letterSpacingEm = 0.08f), color = RT.gain)
        }
        Spacer(Modifier.height(12.dp))

        // stat grid
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Fmt.record receives the cheesed count together with the total, so this tile shows
            // the count in the context of all past runners.
            StatTile("CHEESED", Fmt.record(form.cheesed, form.total), Modifier.weight(1f), valueColor = RT.gain)
            StatTile("MED PEAK", "+${form.medianPeakPct}%", Modifier.weight(1f), valueColor = RT.gain)
            StatTile("MED TIME", form.medianTimeLabel, Modifier.weight(1f))
        }
        Spacer(Modifier.height(13.dp))

        // hit rate
        Label("HIT RATE BY CHEESE", size = 8, letterSpacingEm = 0.2f)
        Spacer(Modifier.height(4.dp))
        Text("TAP A TIER TO PREVIEW", style = monoPx(7, letterSpacingEm = 0.12f), color = RT.ashDim)
        Spacer(Modifier.height(8.dp))
        // Assigning `it` to selected is the only way the tier changes; every part that reads
        // selected then recomposes.
        HitRateLadder(form, cheese = selected, onSelect = { selected = it })
        Spacer(Modifier.height(12.dp))

        // admonition
        Surface(
            Modifier.fillMaxWidth(),
            shape = Radius.md,
            fill = RT.butter.copy(alpha = 0.08f),
            borderColor = RT.butter.copy(alpha = 0.3f),
        ) {
            Column(Modifier.padding(horizontal = 11.dp, vertical = 9.dp)) {
                // A tier missing from hitsByCheese is shown as 0 hits instead of null.
                val hits = form.hitsByCheese[selected] ?: 0
                val wheelHits = form.hitsByCheese[Cheese.WHEEL] ?: 0
                Text(
                    "${selected.label} CLEARED $hits OF ${form.total} TIMES.",
                    style = monoPx(9, letterSpacingEm = 0.04f),
                    color = RT.butter,
                )
                // When WHEEL itself is selected, quoting its hit count again would repeat the line
                // above, so a fixed message is shown instead.
                Text(
                    if (selected == Cheese.WHEEL) "THAT'S THE TOP OF THE TICKET LADDER. PICK ACCORDINGLY."
                    else "WHEEL ONLY CLEARED $wheelHits. PICK ACCORDINGLY.",
                    style = monoPx(9, letterSpacingEm = 0.04f),
                    color = RT.ashDim,
                )
            }
        }

        // The warning and its spacer only appear when the form reports itself as thin; otherwise
        // the layout goes straight to the button spacing.
        if (form.isThin) {
            Spacer(Modifier.height(10.dp))
            Text(
                "THIN FORM — ONLY ${form.total} PAST RUNNERS ON THIS SIGNAL. TREAT WITH CAUTION.",
                style = monoPx(9, letterSpacingEm = 0.1f),
                color = RT.amber,
            )
        }

        Spacer(Modifier.height(12.dp))
        PrimaryButton(
            text = "TAKE ME TO THE TICKET",
            onClick = { onTakeTicket(selected) },
            bg = RT.gain,
            fg = Color(0xFF5CF5A6),
        )
        // Trailing space keeps the button clear of the bottom edge when scrolled to the end.
        Spacer(Modifier.height(28.dp))
    }
}
