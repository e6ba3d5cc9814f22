package online.galvivio.runner.ui.peek

/** Filter for the runner stack. */
enum class StackFilter { LIVE, OFF, ALL }
