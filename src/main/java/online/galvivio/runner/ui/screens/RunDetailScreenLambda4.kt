/*
 * Wraps the run-detail body as a Compose function object. Its fields capture every argument, and
 * invoke forwards them, followed by the composer and change flags, to runDetailScreenBody.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.Composer
import online.galvivio.runner.data.Run
import online.galvivio.runner.data.WatcherState

/**
 * The fields follow the same order as runDetailScreenBody's parameters, so adding an argument
 * means changing both this constructor and the forwarding call.
 */
class RunDetailScreenLambda4(val run: Run, val watcherState: WatcherState, val isHolding: Boolean, val label: String, val onBail: () -> Unit, val onSave: () -> Unit, val entry: Double?, val exit: Double?, val onClose: () -> Unit, val onChange: (String) -> Unit, val onDismiss: () -> Unit, val closedBy: ClosedBy?, val timestamp: Long, val isEditable: Boolean, val isLoading: Boolean, val onTap: () -> Unit, val onHold: () -> Unit, val onRetry: () -> Unit, val onSheetClose: () -> Unit, val onReview: () -> Unit, val columns: Int, val rows: Int, val spacing: Int) : Function2<Composer, Int, Any?> {
    override fun invoke(composer: Composer, changed: Int): Any? {
        // The changed bitmask is handed on unchanged, along with the composer.
        return runDetailScreenBody(run, watcherState, isHolding, label, onBail, onSave, entry, exit, onClose, onChange, onDismiss, closedBy, timestamp, isEditable, isLoading, onTap, onHold, onRetry, onSheetClose, onReview, columns, rows, spacing, composer, changed)
    }
}
