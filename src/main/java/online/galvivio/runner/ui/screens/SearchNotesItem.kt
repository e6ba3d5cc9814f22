/*
 * Adds one lazy-list row with the result's notes as a single dim monospace line, each note
 * separated by a middle dot.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.galvivio.runner.net.SearchResult
import online.galvivio.runner.ui.theme.RT
import online.galvivio.runner.ui.theme.monoPx

/** Notes returned with the search result, joined on one line. */
fun LazyListScope.searchNotesItem(result: SearchResult) {
    item {
        // An empty notes list still adds the row, which shows an empty string with its top
        // padding.
        Text(
            result.notes.joinToString(" · "),
            modifier = Modifier.padding(top = 4.dp),
            color = RT.ashDim,
            style = monoPx(9, tracking = 0.04f)
        )
    }
}
