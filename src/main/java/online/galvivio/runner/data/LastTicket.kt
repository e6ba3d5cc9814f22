/*
 * Saves the last submitted ticket's stack, cheese and floor to private SharedPreferences and reads
 * them back as Saved. init must run first: until then, save does nothing and load returns null.
 */
package online.galvivio.runner.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the last ticket the user submitted (stack + cheese + floor) in SharedPreferences.
 */
object LastTicket {
    private const val PREFS = "butter_last_ticket"
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun save(stackSol: Double, cheese: Cheese, floor: Floor, rh: Boolean = false) {
        val p = prefs ?: return
        // Zero or negative stacks are not saved, so any earlier ticket stays.
        if (stackSol <= 0.0) return
        // RH mode stores the stack under stack_usd instead of stack_sol.
        val key = if (rh) "stack_usd" else "stack_sol"
        p.edit()
            .putFloat(key, stackSol.toFloat())
            .putString("cheese", cheese.name)
            .putString("floor", floor.name)
            .apply()
    }

    fun load(): Saved? {
        val p = prefs ?: return null
        // Nothing counts as saved until a non-RH save has written stack_sol.
        if (!p.contains("stack_sol")) return null
        val sol = p.getFloat("stack_sol", 0.5f).toDouble()
        val cheeseName = p.getString("cheese", null) ?: return null
        val cheese = runCatching { Cheese.valueOf(cheeseName) }.getOrNull() ?: return null
        val floorName = p.getString("floor", null)
        // A missing or unknown floor name falls back to STEADY, while an unknown cheese name makes
        // load return null.
        val floor = floorName?.let { runCatching { Floor.valueOf(it) }.getOrNull() } ?: Floor.STEADY
        val usd = p.getFloat("stack_usd", 0f).toDouble()
        return Saved(sol, cheese, floor, usd)
    }

    data class Saved(
        val stackSol: Double,
        val cheese: Cheese,
        val floor: Floor,
        val stackUsd: Double = 0.0
    )
}
