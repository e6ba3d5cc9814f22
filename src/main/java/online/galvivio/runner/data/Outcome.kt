package online.galvivio.runner.data

/** Outcome of a run. */
enum class Outcome { CHEESED, SNAPPED, BAILED }
