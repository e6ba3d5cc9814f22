/*
 * draws the full-screen timeline of one mint's signals, taken from Signals.byMint and re-read
 * whenever Signals.rev.value changes. a local bucket state picks one of four family filters, and
 * the filtered list is rebuilt only when the story or the bucket changes. a header shows the
 * symbol with storyCount, a token line shows label, mint and chain with the channel of the latest
 * signal that has one, a chip row switches the bucket, and a scroll column lists the filtered
 * signals. tapping a row passes its signal to onRow, and the cross calls onClose.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.galvivio.runner.net.Signals
import online.galvivio.runner.ui.components.FitText
import online.galvivio.runner.ui.components.TokenLine
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.Space
import online.galvivio.runner.ui.theme.display
import online.galvivio.runner.ui.theme.mono

// the full-screen story of one mint. the tabs filter its signals by family:
// everything, fires (base), wallets (wallet) and tape (notif).

@Composable
fun StoryFullScreen(
    mint: String, symbol: String, label: String = "", chain: String = "solana",
    fireId: Long, onRow: (Signals.Signal) -> Unit, onClose: () -> Unit,
) {
    // keyed on Signals.rev.value and mint, so the lookup reruns when either changes; a mint with
    // no entry gives an empty list rather than null.
    val story = remember(Signals.rev.value, mint) { Signals.byMint[mint].orEmpty() }
    // held with plain remember, so the tab starts on everything each time this screen enters
    // composition.
    var bucket by remember { mutableStateOf("everything") }
    val shown = remember(story, bucket) {
        // filter keeps the story's order; any bucket name outside the three listed falls to else
        // and shows the whole story.
        when (bucket) {
            "tape" -> story.filter { it.family == "notif" }
            "fires" -> story.filter { it.family == "base" }
            "wallets" -> story.filter { it.family == "wallet" }
            else -> story
        }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp), Arrangement.Top, Alignment.Start) {
        Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("the story", color = RT.ink, style = display(15, FontWeight.Bold))
            // weight(1f) lets the fitted text take whatever width is left between the title and
            // the close mark.
            FitText("$$symbol · ${storyCount(story).lowercase()}", mono(10, track = 0.08f), Modifier.weight(1f), color = RT.ashDim)
            // heightIn with Space.hit sets a minimum tap height, and wrapContentHeight keeps the
            // glyph centred within it.
            Text("✕", modifier = Modifier.heightIn(min = Space.hit).wrapContentHeight().clickable { onClose() }, color = RT.ash, style = mono(12))
        }
        // the latest signal that carries a channel feeds the token line
        val meta = story.lastOrNull { !it.channel.isNullOrBlank() }
        TokenLine(label, meta?.channel, mint, chain)
        Row(Modifier.fillMaxWidth().padding(top = 6.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // counts come from the full story, not from shown, so every chip keeps its total
            // whichever tab is active; with 5 signals, 2 of them base, the chip reads "fires 2"
            // even while tape is selected.
            for ((name, count) in listOf("everything" to story.size, "fires" to story.count { it.family == "base" }, "wallets" to story.count { it.family == "wallet" }, "tape" to story.count { it.family == "notif" })) {
                val on = bucket == name
                Box(Modifier
                    .height(28.dp)
                    .border(1.dp, if (on) RT.ink else RT.rail, RoundedCornerShape(14.dp))
                    .clickable { bucket = name }
                    .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // only the everything chip shows its bare name; the others append their count,
                    // as in "wallets 3".
                    Text(if (name == "everything") name else "$name $count", color = if (on) RT.ink else RT.ashDim, style = mono(10, track = 0.06f))
                }
            }
        }
        // weight(1f) gives the list the height left below the chips, so it scrolls inside that
        // space instead of growing the column.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 4.dp), Arrangement.Top, Alignment.Start) {
            if (shown.isEmpty()) {
                Text("NOTHING HERE YET", color = RT.ashDim, style = mono(9, track = 0.12f), modifier = Modifier.padding(top = 12.dp))
            } else {
                // newest first; the row of the entry fire is shown open
                val focus = fireId.takeIf { it > 0 }
                // a fireId of 0 or below becomes null and matches no row; asReversed walks the
                // list backwards without building a new one.
                shown.asReversed().forEach { sig ->
                    val selected = focus == sig.id
                    // the subline is built against the whole story, not the filtered list.
                    StoryRow(sig, selected, storySubline(sig, story)) { onRow(sig) }
                }
            }
            // leaves room below the last row, or the empty message, at the end of the scroll.
            Spacer(Modifier.height(20.dp))
        }
    }
}
