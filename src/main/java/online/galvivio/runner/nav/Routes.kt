package online.galvivio.runner.nav

import android.net.Uri
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Navigation routes. Keeping them as constants + helpers avoids
 * stringly-typed calls scattered through the UI. Param values are
 * path-encoded.
 */
object Routes {
    /**
     * The `of` and `currentFilled` functions fill only {id}, {handle} and {sym}, and each template
     * here holds at most one placeholder.
     */
    const val BOOT = "boot"
    const val WAKE = "wake"
    const val CODE = "code"
    const val HOW = "how"
    const val SIGN_IN = "signIn"
    const val TUNNEL = "tunnel"
    const val RACE = "race"
    const val PEEK = "peek/{id}"
    const val SEARCH = "search"
    /**
     * Because q and chain are outside the keys `currentFilled` fills, it returns null on this
     * destination. Build it with `ofSearch`, which writes `all` for a blank chain.
     */
    const val SEARCH_RESULTS = "searchResults/{q}/{chain}"
    const val DIDNT_FILL = "didntFill/{sym}"
    const val CHART = "chart/{id}"
    const val FILLING = "filling/{id}"
    const val RUN_DETAIL = "run/{id}"
    const val FORM = "form/{id}"
    const val TICKET = "ticket/{id}"
    const val SNAPPED = "snapped/{id}"
    const val CHEESED = "cheesed/{id}"
    const val BAILED = "bailed/{id}"
    const val IN_TUNNEL = "inTunnel"
    const val TUNNEL_STUCK = "tunnelStuck"
    const val ME = "me"
    const val WHO = "who"
    const val BIG_RAT = "bigRat/{handle}"
    const val WITHDRAW = "withdraw"
    const val WITHDRAW_SIGN = "withdrawSign"
    const val SETTINGS = "settings"
    const val DEPOSIT = "deposit"
    const val CASHED_OUT = "cashedOut"
    const val TIER_UP = "tierUp"
    const val OFF_CLOCK = "offClock"
    const val PIT = "pit"
    const val PUSH = "push"
    const val MAKE_RAT = "makeRat"
    const val SHARE = "share/{id}"
    const val NEW_RUNNER = "newRunner/{id}"
    const val MOVE_CHEESE = "moveCheese/{id}"
    const val GRADUATED = "graduated/{sym}"
    const val WITHDRAWALS = "withdrawals"
    const val HAUL = "haul"
    const val STORY = "story/{id}"
    const val TRAIL = "trail/{id}"
    const val FEED_STASH = "feedStash"

    /** Fill the single path param from a raw value, encoding it. */
    fun of(route: String, id: String): String =
        route.replace("{id}", Uri.encode(id)).replace("{handle}", Uri.encode(id)).replace("{sym}", Uri.encode(id))

    /**
     * Results for a query, optionally on one network (blank = all). A blank
     * chain is written as `all` so the segment is always present.
     */
    fun ofSearch(q: String, chain: String): String =
        SEARCH_RESULTS
            .replace("{q}", Uri.encode(q))
            .replace("{chain}", Uri.encode(chain.ifBlank { "all" }))

    /**
     * A route argument, url-decoded.
     *
     * @see [currentFilled] for the other end of the round trip.
     */
    fun arg(back: NavBackStackEntry, key: String): String? =
        back.arguments?.getString(key)?.let(Uri::decode)

    /**
     * The current destination's route, with its `id`, `handle` and `sym`
     * placeholders filled in from the args it was given.
     *
     * `null` when there is no current route or a placeholder is left unfilled.
     */
    fun currentFilled(nav: NavHostController): String? {
        val back = nav.currentBackStackEntry ?: return null
        val template = back.destination.route ?: return null
        val args = back.arguments
        // A key with no string argument leaves its placeholder in place. The final '{' check then
        // turns the result into null.
        return listOf("id", "handle", "sym").fold(template) { path, key ->
            val value = args?.getString(key) ?: return@fold path
            // `Uri.encode` escapes '{' and '}', so a filled value cannot trip the check. For
            // example, "a{b" becomes "a%7Bb".
            path.replace("{$key}", Uri.encode(value))
        }.takeUnless { it.contains('{') }
    }
}
