package online.galvivio.runner.ui.peek

/** States of the runner-stack bottom sheet. */
enum class PeekState { HIDDEN, PEEK, EXPANDED, PARKED }
