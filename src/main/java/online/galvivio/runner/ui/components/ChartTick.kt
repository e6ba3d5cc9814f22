/*
 * Pairs an integer bar index with a boolean flag; ticks with equal fields compare equal.
 */
package online.galvivio.runner.ui.components

data class ChartTick(val barIndex: Int, val mine: Boolean)
