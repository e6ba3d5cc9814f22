/*
 * Builds the MATCHES header as one lazy item from the caller's result, loading flag and error
 * text. It only reads the two MutableState values, so the caller owns them. Compose redraws the
 * header whenever those values change.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.SearchLogic
import online.galvivio.runner.net.SearchResult
import online.galvivio.runner.ui.components.Label
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.monoPx

/** Header of the MATCHES list: result count, error line and ranked-by line. */
fun LazyListScope.searchResultsItem(
    result: SearchResult?,
    rankedBy: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>
) {
    item {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Label("MATCHES", size = 8, tracking = 0.18f)
                Spacer(Modifier.width(6.dp))
                // While there is no result, rankedByLabel gets null for rankBy.
                Label("· BY ${SearchLogic.rankedByLabel(result?.rankBy)}", size = 8,
                    col = RT.ashDim.copy(alpha = 0.7f), tracking = 0.1f)
                // The weighted spacer pushes the count or the loading marker to the right edge.
                Spacer(Modifier.weight(1f))
                // Loading is checked first, so an old count is hidden while a new request runs.
                // With no loading and no result, the right side stays empty.
                when {
                    loading.value -> Text("…", color = RT.ashDim, style = monoPx(9))
                    // A trailing plus marks a cut-off result: 50 items with truncated set shows
                    // Fmt.count(50) followed by "+".
                    result != null -> Text(
                        Fmt.count(result.items.size) + (if (result.truncated) "+" else ""),
                        color = RT.ashDim, style = monoPx(9, tracking = 0.08f)
                    )
                }
            }
            if (error.value != null) {
                Spacer(Modifier.height(6.dp))
                Text(error.value!!, color = RT.amber, style = monoPx(9, tracking = 0.08f))
            }
            // The ranked-by line appears only after a result exists, and it sits below any error
            // line.
            if (result != null) {
                Spacer(Modifier.height(6.dp))
                RankedByLine(rankedBy)
            }
        }
    }
}
