/*
 * Packs twelve captured values into a Function2 over Composer and Int, so the composable
 * ticketScreenLambda can be stored and run later as content.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.Composer
import online.galvivio.runner.data.Cheese
import online.galvivio.runner.data.Floor
import online.galvivio.runner.data.Runner

class TicketScreenLambda17(private val runner: Runner, private val sol: Double, private val content: Function5<*, *, *, *, *, *>, private val onClick: () -> Unit, private val text: String, private val onDismiss: () -> Unit, private val cheese: Cheese, private val price: Double?, private val floor: Floor, private val stackFee: Double, private val cheesePct: Int, private val floorPct: Int) : Function2<Composer, Int, Unit> {
  /**
   * Each call forwards the captured values plus the runtime composer and change bits unchanged, so
   * this argument order must match ticketScreenLambda's parameters.
   */
  public override operator fun invoke(composer: Composer, changed: Int) {
    ticketScreenLambda(runner, sol, content, onClick, text, onDismiss, cheese, price, floor, stackFee, cheesePct, floorPct, composer, changed)
  }
}
