package online.galvivio.runner.net

import online.galvivio.runner.data.TokenNames
import online.galvivio.runner.data.WhoBuy
import online.galvivio.runner.ui.theme.RT
import org.json.JSONObject
import kotlin.math.roundToInt

/** Live board from `/research/live_tokens`. */
object WhoWatch {
    @Volatile
    private var lastBoard: List<WhoBuy> = emptyList()

    fun fetchBoard(topN: Int = 40): List<WhoBuy> {
        val raw = ButterApi.getJson("/api/v1/research/live_tokens?top_n=$topN")
        val rows = mutableListOf<WhoBuy>()
        for (chain in listOf("pumpswap", "pumpfun")) {
            val arr = raw.optJSONArray(chain) ?: continue
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val idx = rows.size
                rows.add(o.toWho(idx))
            }
        }
        lastBoard = rows.sortedByDescending { it.volHint }.take(topN)
        return lastBoard
    }

    /** Looks up a board entry by its handle, or else by its token symbol without the `$`. */
    fun find(handle: String?): WhoBuy? {
        if (handle.isNullOrBlank()) return null
        return lastBoard.find { it.handle.equals(handle, ignoreCase = true) }
            ?: lastBoard.find { it.symbolKey().equals(handle, ignoreCase = true) }
    }

    private fun WhoBuy.symbolKey(): String =
        token.removePrefix("\$").lowercase()

    private fun JSONObject.toWho(idx: Int): WhoBuy {
        val addr = optString("contractaddress").ifBlank { optString("contract_address") }
        val sym = optString("symbol").let { if (it.isBlank() || it == "null") addr.take(6) else it }
        val age = optDouble("age_seconds", 0.0)
        val whaleVol = optDouble("window_total_volume", 0.0)
        val growth = optDouble("holder_growth_pct_rank_window", Double.NaN)
        val palette = listOf(
            RT.gold, RT.cyan, RT.violet,
            RT.gain, RT.magenta, RT.butter,
        )
        val imgUrl = optString("image").takeIf { it.startsWith("http") }
        if (addr.isNotBlank()) {
            val nm = optString("name").takeIf { it.isNotBlank() && it != "null" }
            TokenNames.remember(addr, sym, nm ?: sym, false, imgUrl)
        }
        val handle = sym.lowercase().take(16)
        // Short contract address: first 4 + … + last 4.
        val shortCa = if (addr.length >= 8) "${addr.take(4)}…${addr.takeLast(4)}" else addr
        val chipToken = "\$$sym"
        val chipSol = when {
            whaleVol >= 1_000_000 -> "%.1fM VOL".format(whaleVol / 1_000_000)
            whaleVol >= 1_000 -> "%.1fK VOL".format(whaleVol / 1_000)
            else -> "%.0f VOL".format(whaleVol)
        }
        val ageDisp = formatAge(age)
        val badge = if (!growth.isNaN() && growth >= 0.0) "\uD83D\uDCC8" else "\uD83D\uDC00"
        val tint = palette[idx % palette.size]
        val isUp = !growth.isNaN() && growth >= 0.0
        return WhoBuy(
            handle = handle,
            addrShort = shortCa,
            token = chipToken,
            sizeLabel = chipSol,
            ago = ageDisp,
            emoji = badge,
            tint = tint,
            inProfit = isUp,
            volHint = whaleVol,
            mint = addr,
            image = imgUrl,
        )
    }

    private fun formatAge(sec: Double): String {
        val s = sec.roundToInt().coerceAtLeast(0)
        return when {
            s >= 3600 -> "${s / 3600}h"
            s >= 60 -> "${s / 60}m"
            else -> "${s}s"
        }
    }
}
