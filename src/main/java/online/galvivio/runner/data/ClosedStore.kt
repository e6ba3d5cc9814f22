/*
 * Saves closed runs from LocalRuns to shared preferences as a JSON array and feeds them back into
 * LocalRuns on load. save writes up to 40 rows from LocalRuns.closedLog, and load hands each
 * stored entry with its outcome to LocalRuns.ingestClosed. Both wrap their work in runCatching, so
 * a parse or write error is silently dropped, though entries ingested before a load error stay
 * ingested.
 */
package online.galvivio.runner.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Persists closed runs so they survive an app restart. */
object ClosedStore {
    private const val PREFS = "butter_runs"
    private const val KEY = "closed_v1"
    /**
     * save uses take, so the first 40 rows in closedLog order are kept and later ones are lost.
     */
    private const val MAX = 40

    fun load(context: Context) {
        // With nothing stored, load returns at once and leaves LocalRuns untouched.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return
        runCatching {
            val arr = JSONArray(raw)
            // Walks the array from last to first, so the array's first entry is ingested last.
            for (i in arr.length() - 1 downTo 0) {
                val o = arr.optJSONObject(i) ?: continue
                // Missing name or mint become empty, held becomes 0, and an unknown cheese or
                // floor name falls back to WEDGE or STEADY. A price that save wrote as JSON null
                // reads back through optDouble as NaN.
                val run = Run(
                    id = o.optString("", ""),
                    symbol = o.optString("symbol"),
                    name = o.optString("name", ""),
                    stakeSol = o.optDouble("stake"),
                    entryPrice = o.optDouble("entry"),
                    currentPrice = o.optDouble("price"),
                    cheese = Cheese.entries.firstOrNull { it.name == o.optString("cheese") } ?: Cheese.WEDGE,
                    floor = Floor.entries.firstOrNull { it.name == o.optString("floor") } ?: Floor.STEADY,
                    heldSeconds = o.optInt("held", 0),
                    emptyList(),
                    mint = o.optString("mint", "")
                )
                // An outcome name that matches no Outcome is treated as BAILED.
                val how = Outcome.entries.firstOrNull { it.name == o.optString("outcome") } ?: Outcome.BAILED
                // Runs with a blank id are skipped rather than ingested.
                if (run.id.isNotBlank()) LocalRuns.ingestClosed(run, how)
            }
        }
    }

    fun save(context: Context) {
        runCatching {
            val rows = LocalRuns.closedLog().take(MAX)
            val arr = JSONArray()
            for (r in rows) {
                arr.put(
                    JSONObject()
                        .put("", r.run.id)
                        .put("symbol", r.run.symbol)
                        .put("name", r.run.name)
                        .put("stake", jsonNum(r.run.stakeSol, 0.0))
                        .put("entry", jsonNum(r.run.entryPrice, 0.0))
                        .put("price", jsonNumOrNull(r.run.currentPrice))
                        .put("cheese", r.run.cheese.name)
                        .put("floor", r.run.floor.name)
                        .put("held", r.run.heldSeconds)
                        .put("mint", r.run.mint)
                        .put("outcome", r.outcome.name)
                )
            }
            // apply writes in the background, and a later load in the same process reads the new
            // value.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY, arr.toString())
                .apply()
        }
    }

    /** org.json.JSONObject rejects Infinity/NaN, so non-finite values are replaced. */
    private fun jsonNum(v: Double, fallback: Double): Double =
        when {
            // Stake and entry fall back to 0.0, since put would throw on a non-finite double.
            v.isInfinite() || v.isNaN() -> fallback
            else -> v
        }

    /**
     * Unlike jsonNum, a non-finite price is kept as JSON null rather than replaced by a number, so
     * load reads it back as NaN.
     */
    private fun jsonNumOrNull(v: Double): Any =
        when {
            v.isInfinite() || v.isNaN() -> JSONObject.NULL
            else -> v
        }
}
