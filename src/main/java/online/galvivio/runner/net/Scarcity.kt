package online.galvivio.runner.net

/** Counts shown in the pit together with a footer line. */
data class Scarcity(
    val ratsInside: Int,
    val codesLeft: Int,
    val footer: String,
)
