package online.galvivio.runner.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Local, user-editable ticket configuration. Values persist via
 * [SharedPreferences]; before [init] the defaults are returned.
 *
 * Rows:
 *  - STACK   — 3 buy sizes (SOL presets + RH presets)
 *  - CHEESE  — take-profit %
 *  - FLOOR   — negative %
 *  - CURFEW  — minutes
 *  - TAIL    — %
 */
object TicketPrefs {

    private const val FILE = "ticket_prefs"
    private var sp: SharedPreferences? = null

    fun init(ctx: Context) {
        sp = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    // ── defaults ────────────────────────────────────────────────────────────
    val DEFAULT_STACKS_SOL = listOf(0.21, 0.42, 0.84)
    val DEFAULT_STACKS_USD = listOf(25.0, 50.0, 100.0)
    val DEFAULT_CHEESE = listOf(10, 25, 50, 100)        // + PUMP
    val DEFAULT_FLOOR = listOf(-15, -30, -50)           // − PUMP (negative)
    // The cheese sheet reads the same "cheese" prefs as cheesePcts(). This list is
    // only a fallback before the prefs have been initialized (ready() is false).
    val DEFAULT_CHEESE_SHEET = listOf(10, 25, 50, 100, 150, 250)
    val DEFAULT_TAIL = listOf(40, 55, 70)               // %
    val DEFAULT_CURFEW = listOf(15, 45, 120)            // minutes

    /**
     * Before init every getter returns its defaults and every setter does nothing.
     */
    private fun ready() = sp != null

    // ── STACK ───────────────────────────────────────────────────────────────
    fun stacks(rh: Boolean): List<Double> {
        val defs = if (rh) DEFAULT_STACKS_USD else DEFAULT_STACKS_SOL
        if (!ready()) return defs
        // A missing key reads as NaN; a stored value of zero or below also falls back to that
        // slot's default. Values round-trip through Float, so 0.21 may come back as roughly
        // 0.2099999.
        return defs.indices.map { i ->
            val v = sp!!.getFloat(key("stack", rh, i), Float.NaN).toDouble()
            if (v.isNaN() || v <= 0.0) defs[i] else v
        }
    }

    fun setStack(rh: Boolean, index: Int, value: Double) {
        // The index is not checked; only indices below the defaults' size are ever read back.
        if (!ready() || value <= 0.0) return
        sp!!.edit().putFloat(key("stack", rh, index), value.toFloat()).apply()
    }

    // ── CHEESE (+PUMP profit %) ─────────────────────────────────────────────
    fun cheesePcts(): List<Int> {
        if (!ready()) return DEFAULT_CHEESE
        // Reads only the first four "cheese" keys. Indices 4 and 5 are seen by cheeseSheet alone,
        // while 0 to 3 are shared with it.
        return DEFAULT_CHEESE.indices.map { i ->
            sp!!.getInt(key("cheese", false, i), DEFAULT_CHEESE[i]).coerceIn(1, 10000)
        }
    }

    fun setCheese(index: Int, pct: Int) {
        if (!ready()) return
        sp!!.edit().putInt(key("cheese", false, index), pct.coerceIn(1, 10000)).apply()
    }

    // ── FLOOR (− PUMP %, stored as negative) ────────────────────────────────
    fun floorPcts(): List<Int> {
        if (!ready()) return DEFAULT_FLOOR
        return DEFAULT_FLOOR.indices.map { i ->
            sp!!.getInt(key("floor", false, i), DEFAULT_FLOOR[i]).coerceIn(-99, -1)
        }
    }

    fun setFloor(index: Int, pct: Int) {
        if (!ready()) return
        // Either sign is accepted and stored as negative. For example, 20 and -20 both store -20,
        // 150 stores -99, and 0 stores -1.
        sp!!.edit().putInt(key("floor", false, index), (-kotlin.math.abs(pct)).coerceIn(-99, -1)).apply()
    }

    // ── CHEESE SHEET (shares the "cheese" keys with cheesePcts) ─────────────
    fun cheeseSheet(): List<Int> {
        if (!ready()) return DEFAULT_CHEESE_SHEET
        // Same keys as cheesePcts, with six slots instead of four. Its first four defaults match
        // DEFAULT_CHEESE, so unset slots agree between the two lists.
        return DEFAULT_CHEESE_SHEET.indices.map { i ->
            sp!!.getInt(key("cheese", false, i), DEFAULT_CHEESE_SHEET[i]).coerceIn(1, 10000)
        }
    }

    // ── TAIL (%) ────────────────────────────────────────────────────────────
    fun tailPcts(): List<Int> {
        if (!ready()) return DEFAULT_TAIL
        return DEFAULT_TAIL.indices.map { i ->
            sp!!.getInt(key("tail", false, i), DEFAULT_TAIL[i]).coerceIn(1, 99)
        }
    }

    fun setTail(index: Int, pct: Int) {
        if (!ready()) return
        sp!!.edit().putInt(key("tail", false, index), pct.coerceIn(1, 99)).apply()
    }

    // ── CURFEW (minutes) ────────────────────────────────────────────────────
    fun curfewMins(): List<Int> {
        if (!ready()) return DEFAULT_CURFEW
        return DEFAULT_CURFEW.indices.map { i ->
            sp!!.getInt(key("curfew", false, i), DEFAULT_CURFEW[i]).coerceIn(1, 100000)
        }
    }

    fun setCurfew(index: Int, min: Int) {
        if (!ready()) return
        sp!!.edit().putInt(key("curfew", false, index), min.coerceIn(1, 100000)).apply()
    }

    /** Wipe to defaults. */
    fun resetAll() {
        // Clears every key in this file, so each getter falls back to its defaults.
        if (ready()) sp!!.edit().clear().apply()
    }

    /**
     * Only stack keys carry the rh flag, for example "stack.rh.1" or "stack.sol.0". Other rows
     * ignore it, giving for example "cheese.2".
     */
    private fun key(row: String, rh: Boolean, i: Int): String =
        if (row == "stack") "${row}.${if (rh) "rh" else "sol"}.$i" else "$row.$i"
}
