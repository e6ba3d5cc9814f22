package online.galvivio.runner.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import online.galvivio.runner.net.TopRatRow

/**
 * Renders the viewer's own board row, using the current quote.
 */
private class TopRatLeaderItem(
    private val row: TopRatRow,
    private val quote: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() = LeaderRow(row, quote.value, isMine = true)
}
