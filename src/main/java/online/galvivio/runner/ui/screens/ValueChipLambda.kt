/*
 * Captures one fixed set of ValueChip arguments so that Content can compose the same chip again.
 * The gain value is passed as the chip's color, which tints its border, fill and text while it is
 * selected.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** A selectable value chip (see [ValueChip]) bound to fixed call-site args. */
internal class ValueChipLambda(
    private val text: String,
    private val label: String,
    private val gain: Color,
    private val selected: Boolean,
    private val enabled: Boolean,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val onLongClick: () -> Unit,
) {
    @Composable
    fun Content() = ValueChip(
        text, label, gain, selected, enabled, modifier, onClick, onLongClick,
    )
}
