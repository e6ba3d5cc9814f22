package online.galvivio.runner.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Carries the `position_id` of a just-closed run, to be consumed once to open the
 * run result screen.
 */
object RunResultIntent {
    private val _target = MutableStateFlow<Long?>(null)
    val target: StateFlow<Long?> = _target

    /** Post the id of a run that just closed. Only a positive position id is accepted. */
    fun set(positionId: Long?) {
        // A null or non-positive id is ignored and any pending target is kept.
        if (positionId != null && positionId > 0L) _target.value = positionId
    }

    /** Read-and-clear the pending target (single-shot pulse). */
    fun consume(): Long? {
        // StateFlow conflates equal values, so posting the same id twice before consume emits
        // once.
        val v = _target.value
        _target.value = null
        return v
    }
}
