/*
 * Captures the arguments of one TopUpSheetContent call so that call can run again as a (Composer,
 * Int) function. The fields are fixed at construction, and each invoke passes them unchanged along
 * with the composer and changed bits it receives.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.Composer

class TopUpSheetRecomposeLambda(
    val label: String,
    val balance: Double?,
    val minAmount: Double,
    val maxAmount: Double,
    val step: Double?,
    val decimals: Int?,
    val maxLength: Int?,
    val fee: Double,
    val rate: Double,
    val enabled: Boolean,
    val hint: String,
    val onClear: () -> Unit,
    val onChange: (String) -> Unit,
    val onDone: () -> Unit,
    val reference: Double?,
    val minLines: Int,
    val maxLines: Int,
    val rows: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // Arguments are passed by name, so reordering the constructor cannot swap values of the same
    // type such as minAmount and maxAmount.
    TopUpSheetContent(label = label,balance = balance,minAmount = minAmount,maxAmount = maxAmount,step = step,decimals = decimals,maxLength = maxLength,fee = fee,rate = rate,enabled = enabled,hint = hint,onClear = onClear,onChange = onChange,onDone = onDone,reference = reference,minLines = minLines,maxLines = maxLines,rows = rows,composer = composer,changed = changed,)
  }
}
