package online.galvivio.runner.ui.peek

import online.galvivio.runner.data.Runner

/** Binds [r] into a `() -> Unit` action so a row's click handler can be remembered. */
internal class PickRunnerAction(
    private val onPick: (Runner) -> Unit,
    private val r: Runner,
) : Function0<Unit> {
    override fun invoke() {
        // Always passes the runner bound at construction.
        onPick(r)
    }
}
