package online.galvivio.runner.data

/** Stop-loss level as a percent below entry; OFF has none. */
enum class Floor(val label: String, val pct: Int?){
    OFF("OFF", null),
    SCARED("SCARED", -15),
    STEADY("STEADY", -30),
    IRON("IRON", -50)
}
