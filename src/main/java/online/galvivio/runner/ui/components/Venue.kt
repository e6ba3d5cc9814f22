package online.galvivio.runner.ui.components

import androidx.annotation.DrawableRes

import online.galvivio.runner.R

/**
 * Map a launchpad / dex / chain string to the bundled venue mark.
 * Uses bundled drawables only.
 */
object Venue {
    data class Mark(@DrawableRes val res: Int)

    private val SOLANA = Mark(R.drawable.venue_solana)
    private val ETHEREUM = Mark(R.drawable.venue_ethereum)
    private val PUMPFUN = Mark(R.drawable.venue_pumpfun)
    private val ROBINHOOD = Mark(R.drawable.venue_robinhood)
    private val RAYDIUM = Mark(R.drawable.venue_raydium)
    private val METEORA = Mark(R.drawable.venue_meteora)
    private val PONS = Mark(R.drawable.venue_pons)

    fun chain(isRh: Boolean): Mark = if (isRh) ROBINHOOD else SOLANA

    /** Mark for a launchpad / dex / chain name, or null when unknown. */
    fun of(name: String?): Mark? {
        // Null, empty and whitespace-only names all return null.
        val s = (name ?: "").trim().lowercase()
        if (s.isEmpty()) return null
        // The first match wins, so the order matters. For example, "pump raydium" resolves to
        // PUMPFUN. The chain names are checked last, so a string that names a venue too gets the
        // venue mark.
        return when {
            s.contains("pump") -> PUMPFUN
            s.contains("robinhood") -> ROBINHOOD
            s.contains("raydium") || s.contains("launchlab") || s.contains("launch lab") -> RAYDIUM
            s.contains("meteora") -> METEORA
            s.contains("pons") -> PONS
            s.contains("solana") -> SOLANA
            s.contains("ethereum") -> ETHEREUM
            else -> null
        }
    }

    /** Unique marks to paint in order: chain, launchpad, dex. */
    fun marksFor(isRh: Boolean, launchpad: String?, dex: String?): List<Mark> {
        // Insertion order is kept, and putIfAbsent keeps the first mark for each drawable. For
        // example, with isRh false and launchpad "Solana", only one SOLANA mark is returned.
        val out = LinkedHashMap<Int, Mark>() // dedupe by drawable res
        fun add(m: Mark?) {
            if (m != null) out.putIfAbsent(m.res, m)
        }
        add(chain(isRh))
        add(of(launchpad))
        add(of(dex))
        return out.values.toList()
    }
}
