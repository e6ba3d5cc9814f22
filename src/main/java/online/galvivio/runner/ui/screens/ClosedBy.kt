package online.galvivio.runner.ui.screens

/** Reason for a close, with its verdict text; UNKNOWN when no reason is given. */
enum class ClosedBy(val verdict: String) {
    CHEESE("CHEESE HIT"),
    FLOOR("FLOOR HIT"),
    TAIL("TAIL HIT"),
    /**
     * CURFEW reads RANG rather than HIT; BAILED carries no suffix.
     */
    CURFEW("CURFEW RANG"),
    BAILED("BAILED"),
    UNKNOWN("CLOSED")
}
