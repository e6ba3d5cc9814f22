/*
 * Captures fifteen values, including text, flags and four callbacks. It forwards them unchanged to
 * a nested screen block each time it is called with a Composer and a flags int.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.Composer

// Recomposition callback that re-invokes a nested money screen block with its captured arguments.
class MoneyScreensKtExternalSyntheticLambda3(
    val label: String,
    val value: String,
    val isEnabled: Boolean,
    val hint: String,
    val errorText: String,
    val onValueChange: (String) -> Unit,
    val onSubmit: () -> Unit,
    val onClear: () -> Unit,
    val confirmText: String,
    val dismissText: String,
    val isLoading: Boolean,
    val onDismiss: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        // Both changed and changed1 go ahead of defaults and the composer. Neighbouring String and
        // () -> Unit fields mean a reordering here compiles yet misroutes values.
        `moneyScreenContent$lambda$60$lambda$58$lambda$57$lambda$56$lambda$55`(
            label, value, isEnabled, hint, errorText, onValueChange, onSubmit, onClear,
            confirmText, dismissText, isLoading, onDismiss, changed, changed1, defaults, composer, flags
        )
    }
}
