/*
 * Wraps the not-holding screen content as a Compose function object. Invoke passes every captured
 * field, then the composer and change flags, to runNotHoldingScreenContent.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.Composer
import online.galvivio.runner.data.Runner

/**
 * The field order mirrors runNotHoldingScreenContent's parameters, so any new argument needs a
 * matching change in both places.
 */
class RunNotHoldingLambda(val runner: Runner, val price: Double, val quantity: Int?, val onPlace: (TicketPlan) -> Unit, val onBack: () -> Unit, val onRefresh: () -> Unit, val plan: TicketPlan, val low: Double?, val high: Double?, val isLive: Boolean, val symbol: String, val onSelectA: () -> Unit, val onSelectB: () -> Unit, val isSubmitting: Boolean, val confirmed: Boolean?, val isEnabled: Boolean, val onX: () -> Unit, val onY: () -> Unit, val rows: Int, val columns: Int, val spacing: Int) : Function2<Composer, Int, Any?> {
    override fun invoke(composer: Composer, changed: Int): Any? {
        return runNotHoldingScreenContent(runner, price, quantity, onPlace, onBack, onRefresh, plan, low, high, isLive, symbol, onSelectA, onSelectB, isSubmitting, confirmed, isEnabled, onX, onY, rows, columns, spacing, composer, changed)
    }
}
