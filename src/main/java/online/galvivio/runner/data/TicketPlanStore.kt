/*
 * Keeps one custom ticket draft for each of two quote classes in private shared preferences, with
 * keys prefixed "rh" or "sol". init must run before save or load; until then save does nothing and
 * load returns null. Null floor, tail and curfew values are stored as -1 and read back as null.
 */
package online.galvivio.runner.data

import android.content.Context
import android.content.SharedPreferences

/** Last-typed custom values per quote class (stack / cheese% / floor% /
 *  tail / curfew) so a custom draft survives reopens. Keyed by quote
 *  class, not presets. */
object TicketPlanStore {
    private const val PREFS = "runner_ticket_plan"
    /**
     * Assigned only in init; the isInitialized checks stop early calls from throwing.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    private fun key(rh: Boolean) = if (rh) "rh" else "sol"

    fun save(rh: Boolean, stack: Double, cheesePct: Int, floorPct: Int?, tailKeep: Int?, curfewMin: Int?) {
        if (!::prefs.isInitialized) return
        val k = key(rh)
        // apply writes in the background, and the "set" flag records that a plan was saved,
        // because stored zeros alone can't show that.
        prefs.edit()
            .putFloat("$k.stack", stack.toFloat())
            .putInt("$k.cheese", cheesePct)
            .putInt("$k.floor", floorPct ?: -1)
            .putInt("$k.tail", tailKeep ?: -1)
            .putInt("$k.curfew", curfewMin ?: -1)
            .putBoolean("$k.set", true)
            .apply()
    }

    fun load(rh: Boolean): Plan? {
        if (!::prefs.isInitialized) return null
        val k = key(rh)
        // A class never passed to save yields null even if some of its keys exist.
        if (!prefs.getBoolean("$k.set", false)) return null
        return Plan(
            stack = prefs.getFloat("$k.stack", 0f).toDouble(),
            cheesePct = prefs.getInt("$k.cheese", 0),
            // -1 = unset is the store's own sentinel, invisible outside it.
            floorPct = prefs.getInt("$k.floor", -1).let { if (it >= 0) it else null },
            tailKeep = prefs.getInt("$k.tail", -1).let { if (it >= 0) it else null },
            curfewMin = prefs.getInt("$k.curfew", -1).let { if (it >= 0) it else null },
        )
    }

    data class Plan(val stack: Double, val cheesePct: Int, val floorPct: Int?,
                    val tailKeep: Int?, val curfewMin: Int?)
}
