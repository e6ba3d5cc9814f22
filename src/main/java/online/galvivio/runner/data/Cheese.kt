/*
 * Names six cheese sizes, each with a percent value from 10 up to 250.
 */
package online.galvivio.runner.data

enum class Cheese(val label: String, val pct: Int) {
    CRUMB("CRUMB",   10),
    NIBBLE("NIBBLE", 25),
    WEDGE("WEDGE",   50),
    WHEEL("WHEEL",   100),
    FEAST("FEAST",   150),
    BANQUET("BANQUET", 250)
}
