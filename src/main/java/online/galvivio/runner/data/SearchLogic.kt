package online.galvivio.runner.data

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Locale

/**
 * Pure, Android-free search helpers. No android.* imports, so it's unit-testable on plain JUnit.
 */
object SearchLogic {

    // Canonical em dash "—" for every no-data fallback
    const val DASH = "\u2014"

    // Base58 Solana pubkey: no 0,O,I,l; 32–44 chars.
    private val SolanaRe = Regex("^[1-9A-HJ-NP-Za-km-z]{32,44}$")

    // EVM address: 0x + 40 hex. Robinhood Chain pool/token addresses are 0x-hex, not base58.
    private val RobinhoodRe = Regex("^0x[0-9a-fA-F]{40}$")

    /** True if `s` is a Solana base58 address (32–44 chars post-trim). */
    fun isSolanaAddress(s: String): Boolean = SolanaRe.matches(s.trim())

    /** True if `s` is an EVM 0x-40-hex address (Robinhood Chain). */
    fun isRobinhoodAddress(s: String): Boolean = RobinhoodRe.matches(s.trim())

    /** Classify a free-form query: contract address (Solana base58 or Robinhood 0x-40-hex)
     *  vs plain text. */
    fun classify(q: String): QueryKind =
        if (isSolanaAddress(q) || isRobinhoodAddress(q)) QueryKind.ADDRESS else QueryKind.TEXT

    /** The chain a pasted contract address belongs to — "robinhood" for a 0x-40-hex EVM address,
     *  else "solana". */
    fun chainOfAddress(mint: String): String =
        if (isRobinhoodAddress(mint)) "robinhood" else "solana"

    /** 4...4 contract elision: "4qg7…bzP9" for long mints, full string if short.
     *  Trims first so surrounding whitespace/newlines aren't counted. */
    fun shortCa(mint: String): String {
        val s = mint.trim()
        // Strings of 8 or fewer chars are returned whole, since the 4+4 elision would not shorten
        // them; a 44-char mint becomes 9 chars.
        return if (s.length > 8) s.take(4) + "…" + s.takeLast(4) else s
    }

    /** ISO-8601 → epoch ms, or null. Tries OffsetDateTime first, then LocalDateTime read as UTC;
     *  a space between date and time is accepted in place of 'T'. */
    fun parseIsoMs(iso: String?): Long? {
        // Null, empty and whitespace-only input all return null before any parsing is attempted.
        val t0 = iso?.trim()?.takeIf { it.isNotBlank() } ?: return null
        // Postgres can separate date and time with a space — normalize it to 'T' so ISO parsers accept it
        val t = if (t0.length > 10 && t0[10] == ' ') t0.substring(0, 10) + "T" + t0.substring(11) else t0
        // Try each format independently (not nested)
        return runCatching { OffsetDateTime.parse(t).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(t).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()
    }

    /** "12m" / "3h" / "5d" age from a created timestamp (floor division). DASH if unparseable.
     *  Negatives are floored at 0 (a slightly-future timestamp must not render negative). */
    fun relativeAge(createdIso: String?, nowMs: Long): String {
        // A missing or unparseable timestamp shows DASH rather than a misleading "0s".
        val ms = parseIsoMs(createdIso) ?: return DASH
        // Integer division truncates toward zero, and the floor at 0 keeps clock skew from showing
        // a negative age; 7_199 s reads "1h" and 90_000 s reads "1d".
        val s = ((nowMs - ms) / 1000).coerceAtLeast(0L)
        return when {
            s < 60L -> "${s}s"
            s < 3600L -> "${s / 60}m"
            s < 86400L -> "${s / 3600}h"
            else -> "${s / 86400}d"
        }
    }

    // ---- displayed-market formatters ----

    /** Null / blank collapses to "LIQUIDITY". */
    fun rankedByLabel(rankBy: String?): String = when (val key = rankBy?.trim()?.lowercase() ?: "") {
        "", "liq" -> "LIQUIDITY"
        "mcap" -> "MARKET CAP"
        else -> key.uppercase(Locale.ROOT)
    }

    /** "RANKED BY MARKET CAP, NEVER BY HOW WELL THEY MIGHT DO …" disclosure line. */
    fun rankedBySentence(rankBy: String?): String =
        "RANKED BY " + rankedByLabel(rankBy) + ", NEVER BY HOW WELL THEY MIGHT DO. CHECK THE CONTRACT — NAMES ARE NOT UNIQUE."

    /** Compact market cap: "$1.2M" / "$84K" / "$512" — abbreviated so it fits a chip. */
    fun fmtMcap(v: Double?): String {
        // Zero and negative caps show DASH, unlike fmtLiq, which prints a zero liquidity as "0.0".
        if (v == null || v.isNaN() || v.isInfinite() || v <= 0) return DASH
        return when {
            v >= 1_000_000_000.0 -> String.format(Locale.US, "\$%.1fB", v / 1_000_000_000.0)
            v >= 1_000_000.0 -> String.format(Locale.US, "\$%.1fM", v / 1_000_000.0)
            // From 10K up the decimal is dropped (84_300 gives "$84K"), while 1_000 to 9_999 keep
            // one (1_240 gives "$1.2K").
            v >= 10_000.0 -> String.format(Locale.US, "\$%.0fK", v / 1_000.0)
            v >= 1_000.0 -> String.format(Locale.US, "\$%.1fK", v / 1_000.0)
            else -> String.format(Locale.US, "\$%.0f", v)
        }
    }

    /** Liquidity, always keeping its native base-currency label so nobody misreads an ETH
     *  figure as SOL: "61.9 SOL" / "0.004 SOL" / "—". */
    fun fmtLiq(v: Double?, chain: String?): String {
        if (v == null || v.isNaN() || v.isInfinite() || v < 0) return "$DASH"
        // Any chain other than "robinhood" or "rh", including null, is labelled SOL.
        val unit = if (isRhChain(chain)) "ETH" else "SOL"
        val n = when {
            v >= 100.0 -> String.format(Locale.US, "%.0f", v)
            // Zero gets one decimal ("0.0 SOL") rather than three; other values under 0.1 keep
            // three, so 0.0042 shows as "0.004 SOL".
            v >= 0.1 || v == 0.0 -> String.format(Locale.US, "%.1f", v)
            else -> String.format(Locale.US, "%.3f", v)
        }
        return "$n $unit"
    }

    /** Robinhood Chain test — accepts "robinhood" or "rh", case-insensitive. */
    fun isRhChain(chain: String?): Boolean =
        chain.equals("robinhood", ignoreCase = true) || chain.equals("rh", ignoreCase = true)

    /** Human label for why a ranked hit surfaced (backend `match` field). Blank when the
     *  backend sent none. */
    fun matchLabel(match: String?): String =
        when (val key = match?.trim()?.lowercase() ?: "") {
            "symbol_exact" -> "MATCH \u00B7 SYMBOL"
            "symbol_prefix" -> "MATCH \u00B7 SYMBOL PREFIX"
            "name" -> "MATCH \u00B7 NAME"
            "address" -> "MATCH \u00B7 CONTRACT"
            "" -> ""
            else -> "MATCH \u00B7 " + key.uppercase(Locale.ROOT)
        }

    /** Newest-first push: prepend entry, dedupe on mint (case-insensitive), cap at `cap`. */
    fun pushRecent(
        list: List<RecentEntry>,
        entry: RecentEntry,
        cap: Int = 10,
    ): List<RecentEntry> = (listOf(entry) + list.filterNot { it.mint.equals(entry.mint, ignoreCase = true) }).take(cap)
}
