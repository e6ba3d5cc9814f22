package online.galvivio.runner.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import online.galvivio.runner.net.TopRatRow

/**
 * Renders one board row in embedded form, using the current quote.
 */
private class TopRatLeaderItem(
    private val row: TopRatRow,
    private val quote: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() = LeaderRow(row, quote.value, embedded = true)
}
