/*
 * Draws one board row by its index and reads quote.value on each composition, so the row follows
 * changes to the quote. An index outside items throws from the list lookup.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import online.galvivio.runner.net.TopRatRow

private class TopRatItemContent(
    private val items: List<TopRatRow>,
    private val quote: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val row = items[index]
        // Only indices 0, 1 and 2, the first three rows, render highlighted.
        LeaderRow(row, quote.value, highlight = index < 3)
    }
}
