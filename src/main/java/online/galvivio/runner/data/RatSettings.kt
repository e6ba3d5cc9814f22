package online.galvivio.runner.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.galvivio.runner.net.ButterApi
import org.json.JSONObject

/**
 * Server-synced notification preferences with a local cache, plus the local
 * "enable Face ID > 1 SOL" UI toggle.
 *
 * Every change uses the server's response as the truth. A response without `ok` is reported
 * as an unsaved change, with a dedicated label when the server says "table_absent".
 */
object RatSettings {

    private const val FILE = "butter_settings"
    private const val K_FACE_ID = "face_id_over_1_sol"
    private const val K_STORED = "prefs_stored"

    data class Wake(
        val newRunners: Boolean = true,
        val onlyFollowed: Boolean = false,
        val runsClosing: Boolean = true,
        val followedRats: Boolean = true
    )

    /** Preference keys, shared by the server payload and the local cache. */
    enum class Toggle(val key: String) {
        NEW_RUNNERS("notify_new_runners"),
        ONLY_FOLLOWED("notify_only_followed"),
        RUNS_CLOSING("notify_runs_closing"),
        FOLLOWED_RATS("notify_followed_rats")
    }

    /**
     * Going through applicationContext opens the same file whatever Context the caller passes.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun faceIdOverOneSol(ctx: Context): Boolean = prefs(ctx).getBoolean(K_FACE_ID, false)
    fun setFaceIdOverOneSol(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(K_FACE_ID, on).apply()
    }

    fun cached(ctx: Context): Wake {
        val p = prefs(ctx)
        val d = Wake()
        return Wake(
            newRunners = p.getBoolean(Toggle.NEW_RUNNERS.key, d.newRunners),
            onlyFollowed = p.getBoolean(Toggle.ONLY_FOLLOWED.key, d.onlyFollowed),
            runsClosing = p.getBoolean(Toggle.RUNS_CLOSING.key, d.runsClosing),
            followedRats = p.getBoolean(Toggle.FOLLOWED_RATS.key, d.followedRats)
        )
    }

    fun serverHasRow(ctx: Context): Boolean = prefs(ctx).getBoolean(K_STORED, false)

    private fun cache(ctx: Context, w: Wake, stored: Boolean) {
        prefs(ctx).edit()
            .putBoolean(Toggle.NEW_RUNNERS.key, w.newRunners)
            .putBoolean(Toggle.ONLY_FOLLOWED.key, w.onlyFollowed)
            .putBoolean(Toggle.RUNS_CLOSING.key, w.runsClosing)
            .putBoolean(Toggle.FOLLOWED_RATS.key, w.followedRats)
            .putBoolean(K_STORED, stored)
            .apply()
    }

    private fun parse(o: JSONObject, fallback: Wake): Wake = Wake(
        newRunners = o.optBoolean(Toggle.NEW_RUNNERS.key, fallback.newRunners),
        onlyFollowed = o.optBoolean(Toggle.ONLY_FOLLOWED.key, fallback.onlyFollowed),
        runsClosing = o.optBoolean(Toggle.RUNS_CLOSING.key, fallback.runsClosing),
        followedRats = o.optBoolean(Toggle.FOLLOWED_RATS.key, fallback.followedRats)
    )

    /** Load server settings and cache them. Null on any failure (caller may use the cache). */
    suspend fun load(ctx: Context): Wake? = withContext(Dispatchers.IO) {
        // Any failure, whether network or JSON, returns null before cache() runs, so the previous
        // cache survives.
        runCatching {
            val resp = ButterApi.getJson("/api/v1/account/prefs")
            // Missing keys fall back to Wake() defaults, not to earlier cached values.
            val w = parse(resp, Wake())
            // An absent "stored" is cached as false, so serverHasRow stays false until the server
            // says otherwise.
            cache(ctx, w, resp.optBoolean("stored", false))
            w
        }.getOrNull()
    }

    /**
     * Result of flipping one toggle. A non-null [error] means the change was not saved and
     * [wake] holds the state to render.
     */
    data class SaveResult(val saved: Boolean, val error: String?, val wake: Wake)

    /** Flip one toggle on the server. [current] = the model before the tap. */
    suspend fun setToggle(ctx: Context, t: Toggle, on: Boolean, current: Wake): SaveResult =
        withContext(Dispatchers.IO) {
            val resp = runCatching {
                // The body carries only the flipped key, and the server's reply decides the other
                // three.
                val body = JSONObject().put(t.key, on)
                ButterApi.putJson("/api/v1/account/prefs", body)
            }
            /**
             * A thrown request or network error reports the pre-tap model and leaves the cache
             * untouched, so the UI snaps back to what it showed before.
             */
            if (resp.isFailure) return@withContext SaveResult(false, "NO CONNECTION", current)
            val json = resp.getOrThrow()
            /**
             * A missing or false `ok` counts as unsaved even if the response carries preference
             * values, and the local cache is not written.
             */
            if (!json.optBoolean("ok", false)) {
                val err = if (json.optString("error") == "table_absent")
                    "NOT SAVED · SERVER STORE NOT LIVE YET" else "NOT SAVED"
                // Whatever the server reports; missing keys fall back to the pre-tap state.
                val truth = parse(json, current)
                return@withContext SaveResult(false, err, truth)
            }
            /**
             * Keys absent from the response keep their pre-tap value, not `on`, so if the server
             * omits the flipped key, the tap is shown as undone.
             */
            val applied = parse(json, current)
            /**
             * Only a confirmed save marks the server as holding a row.
             */
            cache(ctx, applied, stored = true)
            SaveResult(true, null, applied)
        }
}
