/*
 * Saves and restores the open runs held by LocalRuns as a JSON array string in SharedPreferences.
 * save writes up to MAX runs that have a mint, together with the schema number, and load parses
 * that array back into Run objects and passes them to LocalRuns.replaceOpen. A non-finite price is
 * written as JSON null and read back as NaN. Any exception while parsing is swallowed by
 * runCatching, which leaves LocalRuns unchanged and the schema number unwritten.
 */
package online.galvivio.runner.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** SharedPreferences persistence for the open runs in [LocalRuns]. */
internal object OpenStore {
    private const val PREFS = "butter_runs"
    private const val KEY = "open_v1"
    private const val SCHEMA_KEY = "open_schema"
    /**
     * If the stored number is below this (a missing key reads as 0), load discards every saved
     * price.
     */
    private const val SCHEMA = 50
    /**
     * This cap applies only in save; load reads whatever the array holds.
     */
    private const val MAX = 12

    fun load(context: Context) {
        val sp = context.getSharedPreferences(PREFS, 0)
        // With nothing saved, the method returns and LocalRuns keeps its current runs.
        val raw = sp.getString(KEY, null) ?: return
        val schema = sp.getInt(SCHEMA_KEY, 0)
        runCatching {
            val `j` = JSONArray(raw)
            val out = mutableListOf<Run>()
            for (i in 0 until `j`.length()) {
                // Entries that are not objects, or that have a blank id, are skipped.
                val o = `j`.optJSONObject(i) ?: continue
                val id = o.optString("id")
                if (id.isBlank()) continue
                // Prices saved under an older schema are dropped.
                val currentPrice =
                    if (schema < SCHEMA) Double.NaN
                    else if (o.has("price") && !o.isNull("price")) o.optDouble("price", Double.NaN) else Double.NaN
                // Missing fields fall back to the opt defaults: NaN for stake and entry, 0 for
                // held, and WEDGE or STEADY for an unknown cheese or floor; a position_id or qty
                // that is absent or not positive becomes null, and a missing opened_at_ms becomes
                // the current time.
                out.add(
                    Run(
                        id = id,
                        symbol = o.optString("symbol"),
                        name = o.optString("name"),
                        stakeSol = o.optDouble("stake"),
                        entryPrice = o.optDouble("entry"),
                        currentPrice = currentPrice,
                        cheese = Cheese.entries.firstOrNull { it.name == o.optString("cheese") } ?: Cheese.WEDGE,
                        floor = Floor.entries.firstOrNull { it.name == o.optString("floor") } ?: Floor.STEADY,
                        heldSeconds = o.optInt("held"),
                        series = listOf(0.48f, 0.50f, 0.52f, 0.51f, 0.53f),
                        mint = o.optString("mint"),
                        positionId = o.optLong("position_id").takeIf { o.has("position_id") && it > 0L },
                        tokenQty = o.optDouble("qty").takeIf { o.has("qty") && it > 0 },
                        riskArmed = o.optBoolean("risk_armed", false),
                        openedAtMs = o.optLong("opened_at_ms").takeIf { o.has("opened_at_ms") && it > 0L } ?: System.currentTimeMillis(),
                        chain = o.optString("chain").ifBlank {
                            // When chain is blank, it is inferred from the mint: a "0x" prefix
                            // gives robinhood, anything else gives solana.
                            if (o.optString("mint").startsWith("0x")) "robinhood" else "solana"
                        },
                        quoteCcy = o.optString("quote_ccy").ifBlank {
                            // The quote currency follows the same mint test, giving ETH or SOL.
                            if (o.optString("mint").startsWith("0x")) "ETH" else "SOL"
                        },
                    )
                )
            }
            // out is checked before the mint filter, so if every restored run lacks a mint,
            // replaceOpen receives an empty list.
            if (out.isNotEmpty()) LocalRuns.replaceOpen(out.filter { it.mint.isNotBlank() })
            if (schema < SCHEMA) sp.edit().putInt(SCHEMA_KEY, SCHEMA).apply()
        }
    }

    fun save(context: Context) {
        // Keeps snapshot order and takes the first 12 runs after runs without a mint are removed.
        val snap = LocalRuns.snapshot().filter { it.mint.isNotBlank() }.take(MAX)
        val arr = JSONArray()
        for (r in snap) {
            arr.put(
                JSONObject()
                    .put("id", r.id)
                    .put("symbol", r.symbol)
                    .put("name", r.name)
                    .put("stake", if (r.stakeSol.isFinite()) r.stakeSol else 0.0)
                    .put("entry", if (r.entryPrice.isFinite()) r.entryPrice else 0.0)
                    .put("price", if (r.currentPrice.isFinite()) r.currentPrice else JSONObject.NULL)
                    .put("cheese", r.cheese.name)
                    .put("floor", r.floor.name)
                    .put("held", r.heldSeconds)
                    .put("mint", r.mint)
                    .put("position_id", r.positionId ?: JSONObject.NULL)
                    .put("qty", r.tokenQty ?: JSONObject.NULL)
                    .put("risk_armed", r.riskArmed)
                    .put("opened_at_ms", r.openedAtMs)
                    .put("chain", r.chain)
                    .put("quote_ccy", r.quoteCcy)
            )
        }
        // The schema number and the array go in the same edit, so the next load keeps these
        // prices; apply writes asynchronously.
        context.getSharedPreferences(PREFS, 0).edit()
            .putInt(SCHEMA_KEY, SCHEMA)
            .putString(KEY, arr.toString())
            .apply()
    }
}
