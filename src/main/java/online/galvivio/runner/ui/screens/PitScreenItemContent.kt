/*
 * Shows one Runner from the list as a SignalCard and animates the card in when it first appears.
 * invoke gets the item scope and an index, looks up the Runner and ties each card callback to that
 * Runner. Handlers therefore receive the Runner itself, never the index. The animation runs in the
 * captured ColumnScope, not in the LazyItemScope passed to invoke.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlin.jvm.internal.Lambda
import online.galvivio.runner.data.Runner
import online.galvivio.runner.ui.components.SignalCard
import online.galvivio.runner.ui.motion.Ease

class PitScreenItemContent(
    private val items: List<Runner>,
    private val column: ColumnScope,
    private val onSend: (Runner) -> Unit,
    private val onOpenForm: (Runner) -> Unit,
    private val onOpenTrail: (Runner) -> Unit,
    private val onOpenPeek: (Runner) -> Unit,
    private val onOpenChart: (Runner) -> Unit,
) : Lambda<Unit>(4),
    @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        val item = items.get(index)
        // This starts false so that AnimatedVisibility sees a change from false to true and plays
        // the enter transition. Starting at true would show the card at once, with no animation.
        var visible by remember { mutableStateOf(false) }
        // Reveal the card once it has entered composition for this id.
        LaunchedEffect(item.id) { visible = true }
        column.AnimatedVisibility(
            visible = visible,
            // Slides in from a third of its height above while fading in.
            enter =
                slideInVertically(
                    animationSpec = tween(durationMillis = 220, easing = Ease.standard),
                    initialOffsetY = { height -> -height / 3 },
                ) + fadeIn(tween(220)),
        ) {
            // A card is expired at zero or fewer seconds left. For example, secondsLeft 0 is
            // expired and secondsLeft 1 is not.
            val expired = item.secondsLeft <= 0
            // Each lambda wraps the matching constructor callback with this item, so a tap calls
            // it with the Runner shown on this card.
            SignalCard(
                item = item,
                expired = expired,
                onSend = { onSend(item) },
                onOpenForm = { onOpenForm(item) },
                onOpenTrail = { onOpenTrail(item) },
                onOpenPeek = { onOpenPeek(item) },
                onOpenChart = { onOpenChart(item) },
            )
        }
    }
}
