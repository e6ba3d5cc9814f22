/*
 * Stores every argument of one pitScreenContent call so the call can be run again later as a
 * function of a Composer and an Int. invoke passes the stored values on unchanged and adds the
 * composer and the changed value it receives. Nothing changes the stored fields after
 * construction, so every call passes the same values.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.Composer
import online.galvivio.runner.data.Runner

/**
 * Give it exactly the values the call should get. invoke works nothing out again, so a value that
 * has since changed elsewhere is still passed as it was at construction.
 */
class PitScreenLambda15(
    private val runners: List<Runner>,
    private val onSend: (Runner) -> Unit,
    private val onOpenForm: (Runner) -> Unit,
    private val onOpenTrail: (Runner) -> Unit,
    private val onOpenPeek: (Runner) -> Unit,
    private val onOpenChart: (Runner) -> Unit,
    private val enabled: Boolean,
    private val title: String,
    private val onBack: () -> Unit,
    private val onRetry: () -> Unit,
    private val minTime: Int?,
    private val maxTime: Int?,
    private val minPace: Double,
    private val maxPace: Double,
    private val targetPace: Double?,
    private val count: Int,
    private val ratio: Double,
    private val onSave: () -> Unit,
    private val onCancel: () -> Unit,
    private val onReset: () -> Unit,
    private val index: Int,
    private val onNext: () -> Unit,
    private val onPrevious: () -> Unit,
    private val first: Int,
    private val second: Int,
    private val third: Int,
    private val fourth: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * composer and changed come from the caller on each call. They are the only inputs not fixed
     * at construction.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Named arguments keep the many parameters of the same type apart: the five Runner
        // callbacks, the callbacks with no arguments and the Int values first through fourth.
        pitScreenContent(
            runners = runners,
            onSend = onSend,
            onOpenForm = onOpenForm,
            onOpenTrail = onOpenTrail,
            onOpenPeek = onOpenPeek,
            onOpenChart = onOpenChart,
            enabled = enabled,
            title = title,
            onBack = onBack,
            onRetry = onRetry,
            minTime = minTime,
            maxTime = maxTime,
            minPace = minPace,
            maxPace = maxPace,
            targetPace = targetPace,
            count = count,
            ratio = ratio,
            onSave = onSave,
            onCancel = onCancel,
            onReset = onReset,
            index = index,
            onNext = onNext,
            onPrevious = onPrevious,
            first = first,
            second = second,
            third = third,
            fourth = fourth,
            it = composer,
            changed = changed,
        )
    }
}
