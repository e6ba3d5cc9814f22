/*
 * Renders one runner row per lazy-list index by casting the item to Runner, flagging whether its
 * id equals upNextId, and passing StackRow the current nowMs value. The click action is remembered
 * per item and rebuilt only when onPick or the runner instance changes.
 */
package online.galvivio.runner.ui.peek

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import online.galvivio.runner.data.Runner

class StackItemContent(
    private val items: List<Any?>,
    private val upNextId: String,
    private val onPick: (Runner) -> Unit,
    private val nowMs: MutableLongState,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 6) == 0) dirty = dirty or if (composer.changed(scope)) 4 else 2
        if ((changed and 48) == 0) dirty = dirty or if (composer.changed(index)) 32 else 16
        // Skips only when the masked bits equal 146, meaning value 1 is clear and 2, 16 and 128
        // are set. With changed 0 and both inputs unchanged, dirty is 18, so the body still runs.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Every index reached must hold a Runner, or this cast throws.
            val runner = items[index] as Runner
            composer.startReplaceGroup(-1637620419)
            // Reading the state here ties this row to nowMs updates.
            val currentMs = nowMs.longValue
            val isUpNext = runner.id == upNextId
            composer.startReplaceGroup(-884104719)
            // The non-short-circuit or runs both checks every time, so each stored comparison
            // value stays current.
            val inputsChanged = composer.changed(onPick) or composer.changedInstance(runner)
            var remembered = composer.rememberedValue()
            if (inputsChanged || remembered === Composer.Empty) {
                val action = PickRunnerAction(onPick, runner)
                composer.updateRememberedValue(action)
                remembered = action
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as Function0<Unit>
            composer.endReplaceGroup()
            StackRow(runner, currentMs, isUpNext, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
