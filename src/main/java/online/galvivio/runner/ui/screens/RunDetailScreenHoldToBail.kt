/*
 * Sets holding to true while a press lasts and back to false once it ends.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun PressGestureScope.holdToBail(holding: MutableState<Boolean>, offset: Offset) {
  holding.value = true
  // This suspends until the pointer lifts or the press is cancelled, and the flag resets in both
  // cases.
  tryAwaitRelease()
  holding.value = false
}
