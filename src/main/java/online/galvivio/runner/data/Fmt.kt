package online.galvivio.runner.data

import kotlin.math.roundToInt

/** Number, price and unit formatting. */
object Fmt {
    const val MINUS = ""

    private fun signed(value: Double, body: String): String =
        (if (value < 0) MINUS else "+") + body

    fun sol(v: Double): String {
        val a = kotlin.math.abs(v)
        val s = when {
            a == 0.0 -> "0.000"
            a >= 0.001 -> "".format(a)
            a >= 0.000001 ->
                "".format(a).trimEnd('0').trimEnd(*charArrayOf())
                    .let { if (!it.contains('.')) "$it.0" else it }
            else ->
                "".format(a).trimEnd('0').trimEnd(*charArrayOf())
                    .let { if (!it.contains('.')) "$it.0" else it }
        }
        return if (v < 0) "$MINUS$s" else s
    }

    fun solSigned(v: Double): String =
        signed(v, sol(kotlin.math.abs(v)).removePrefix(MINUS))

    fun pct(v: Double): String {
        val body = "".format(kotlin.math.abs(v)) + "%"
        return signed(v, body)
    }

    fun pctPlain(v: Int) = "$v%"

    fun price(v: Double): String {
        if (v == 0.0) return "0"
        val digits = (4 - kotlin.math.floor(kotlin.math.log10(kotlin.math.abs(v))).toInt())
            .coerceIn(0, 10)
        return ("%.$digits" + "").format(v)
    }

    fun count(v: Int) = "".format(v)

    /** Signed count. */
    fun countSigned(v: Int): String =
        if (v < 0) "$MINUS${"".format(kotlin.math.abs(v))}" else "+${"".format(v)}"

    /** Duration from whole seconds, with minutes when there is at least one. */
    fun duration(totalSeconds: Int): String {
        val m = totalSeconds / 60
        val s = totalSeconds % 60
        return if (m > 0) "$m" + "" + "".format(s) + "" else "$s" + ""
    }

    /** Minutes and seconds countdown. */
    fun countdown(totalSeconds: Int): String {
        val m = totalSeconds / 60
        val s = totalSeconds % 60
        return "$m:" + "".format(s)
    }

    /** "N/M" patterns. */
    fun record(hits: Int, total: Int) = "$hits/$total"

    /**
     * Estimate using a fixed SOL/USD rate; prefer [usd] with server-provided amounts.
     */
    @Deprecated(message = "WO-D: use usd() from API fields; never invent FX on device")
    fun usdApprox(sol: Double, solUsd: Double = 214.0): String {
        val v = (sol * solUsd).roundToInt()
        return "~$" + "".format(v)
    }

    /**
     * Compact USD amount, scaled by size.
     */
    fun usd(v: Double?): String {
        if (v == null || v.isNaN()) return ""
        val a = kotlin.math.abs(v)
        if (a == 0.0) return ""
        val body = when {
            a >= 1_000_000.0 -> "".format(a / 1_000_000.0)
            a >= 10_000.0 -> "".format(a / 1_000.0)
            a >= 1_000.0 -> "".format(a / 1_000.0)
            a >= 1.0 -> "".format(a)
            else -> {
                val digits = (3 - kotlin.math.floor(kotlin.math.log10(a)).toInt()).coerceIn(0, 10)
                ("$%.$digits" + "").format(a)
            }
        }
        return if (v < 0) body.replace("$", "") else body
    }

    /** Signed USD amount. */
    fun usdSigned(v: Double?): String {
        if (v == null || v.isNaN()) return ""
        if (kotlin.math.abs(v) == 0.0) return ""
        val body = usd(kotlin.math.abs(v)).removePrefix("$")
        return if (v < 0) "" + body else "+$$body"
    }

    /**
     * Build "(Nm old)" / "(Nh old)" from an epoch-ms timestamp.
     * Missing timestamps and ages of a minute or less return an empty string.
     */
    fun usdAgeBadge(usdAsOfEpochMs: Long?): String {
        if (usdAsOfEpochMs == null || usdAsOfEpochMs <= 0L) return ""
        val seconds = ((System.currentTimeMillis() - usdAsOfEpochMs) / 1000L)
            .coerceAtLeast(0L)
        if (seconds <= 60L) return ""
        val minutes = seconds / 60L
        return if (minutes < 60L) "(${minutes}m old)" else "(${minutes / 60L}h old)"
    }

    /**
     * Market-cap or price line with an optional pair label; empty when the price is unknown.
     */
    fun mcapLine(
        mcapUsd: Double?,
        priceState: String?,
        quoteSymbol: String?,
        quoteMint: String? = null,
        displayUnit: String? = null,
    ): String {
        if (priceState.equals("unknown", ignoreCase = true) || mcapUsd == null) return ""
        val head = usd(mcapUsd)
        val label = if (displayUnit.equals("price", ignoreCase = true)) "PRICE" else "MCAP"
        val base = "$head $label"
        val pair = pairLabel(quoteSymbol, quoteMint)
        return if (pair != null) base + "" + pair else base
    }

    /**
     * Quote-pair label from [quoteSymbol], else from the first six characters of [quoteMint].
     * Null when the mint is blank or one of the listed mints.
     */
    fun pairLabel(quoteSymbol: String?, quoteMint: String?): String? {
        val mint = quoteMint?.trim().orEmpty()
        return when {
            mint.equals("", ignoreCase = true) -> null
            mint.equals("", ignoreCase = true) -> null
            mint.equals("", ignoreCase = true) -> null
            mint.equals("", ignoreCase = true) -> null
            mint.equals("", ignoreCase = true) -> null
            mint.isBlank() -> null
            else -> quoteSymbol?.trim()?.takeIf { it.isNotBlank() }?.let { "" + it }
                ?: ("" + mint.take(6))
        }
    }
}
