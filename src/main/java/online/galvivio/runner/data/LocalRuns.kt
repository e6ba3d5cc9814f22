package online.galvivio.runner.data

import org.json.JSONObject

/** Returns the value for [key] as a Double, or null when missing, JSON null or not a number. */
internal fun JSONObject.optDoubleOrNull(key: String): Double? {
    if (!has(key) || isNull(key)) return null
    // Non-numeric values come back as NaN, which maps to null.
    val value = optDouble(key, Double.NaN)
    return if (value.isNaN()) null else value
}
