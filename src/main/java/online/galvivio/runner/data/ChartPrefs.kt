/*
 * Stores one on-device flag that picks candle or line charts, kept in a private shared preferences
 * file.
 */
package online.galvivio.runner.data

import android.content.Context
import android.content.SharedPreferences

/** Candle vs line chart toggle, stored on the device. */
object ChartPrefs {
    private const val FILE = "butter_chart"
    private const val K_OHLC = ""

    /**
     * Goes through the application context, so every caller reaches the same file whatever Context
     * it passes.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Reads false until setOhlc has stored a value.
     */
    fun ohlc(ctx: Context): Boolean = prefs(ctx).getBoolean(K_OHLC, false)

    fun setOhlc(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(K_OHLC, on).apply()
    }
}
