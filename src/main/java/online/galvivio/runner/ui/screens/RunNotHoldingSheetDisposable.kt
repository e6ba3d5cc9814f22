/*
 * Sets the shared SheetUp.up flag to false when its disposable effect is disposed, as the
 * run-detail version does.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import online.galvivio.runner.ui.components.SheetUp

class RunNotHoldingSheetDisposable() : DisposableEffectResult {
  override fun dispose() {
    SheetUp.up.value = false
  }
}
