package online.galvivio.runner.net

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import org.json.JSONObject

/**
 * **İşlem sonucunu bekleme** — fills.status nihai bir değere ulaşana kadar bekler. İki yol:
 *
 *  - **WS push**: [TradeWs.awaitFill] — ladder toplamı + 2 sn içinde satır gelirse onu döner.
 *  - **Yoklama**: [SETTLE_MS] ladder'ı boyunca her adımdan sonra [ActionTrade.fillById] ile
 *    satır okunur; status [TERMINAL] kümesindeyse döner.
 *
 * Önce biten yol kazanır, öteki iptal edilir. WS null dönerse yoklamanın sonucu beklenir.
 */
object TradeConfirm {

    /** Yoklama adımları arasındaki bekleme süreleri (ms); toplam 37 sn. */
    val SETTLE_MS = longArrayOf(500L, 1500L, 3000L, 6000L, 10000L, 16000L)

    /** Yoklamayı sonlandıran status değerleri. */
    val TERMINAL = setOf("landed", "failed", "priced", "unresolved")
    val IN_FLIGHT = setOf("submitted", "seen")

    data class Settled(
        val status: String,           // TERMINAL değeri, son okunan status, "unknown" ya da "timeout"
        val fill: JSONObject?,        // nullable: hiç satır erişilemezse null döner
        val waitedMs: Long,
        val via: String,              // "ws" | "poll"
    )

    /** fills satırının settle edilmesini bekle. */
    suspend fun awaitFill(fillId: Long, ladderMs: LongArray = SETTLE_MS): Settled = coroutineScope {
        val start = System.currentTimeMillis()
        // With the default ladder the WS wait is 37000 + 2000 = 39000 ms, so it outlasts the whole
        // poll ladder and the final read does not race a WS timeout.
        val ws = async { TradeWs.awaitFill(fillId, ladderMs.sum() + 2_000) }
        val poll = async { awaitFillPoll(fillId, ladderMs) }
        // İlk biten tarafı al, ötekini iptal et.
        select {
            ws.onAwait { fill ->
                if (fill != null) {
                    poll.cancel()
                    Settled(
                        status = fill.optString("status").ifBlank { "unknown" },
                        fill = fill,
                        waitedMs = System.currentTimeMillis() - start,
                        via = "ws",
                    )
                } else {
                    // A null from WS falls back to the poll result. waitedMs is rewritten to wall
                    // time since start.
                    poll.await().copy(waitedMs = System.currentTimeMillis() - start)
                }
            }
            poll.onAwait { p ->
                ws.cancel()
                // The poll's own waitedMs sums only the delays and leaves out read time, so wall
                // time replaces it here.
                p.copy(waitedMs = System.currentTimeMillis() - start)
            }
        }
    }

    /** Ladder bitince satır son bir kez okunur; status boşsa "timeout" döner. */
    private suspend fun awaitFillPoll(fillId: Long, ladderMs: LongArray): Settled {
        var waited = 0L
        for (ms in ladderMs) {
            kotlinx.coroutines.delay(ms)
            waited += ms
            // A failed read counts the same as no row, and the ladder moves on to the next step.
            val fill = runCatching { ActionTrade.fillById(fillId) }.getOrNull()
            if (fill != null) {
                val st = fill.optString("status").ifBlank { "unknown" }
                if (st in TERMINAL) return Settled(st, fill, waited, "poll")
            }
        }
        // A row with a non-terminal status returns that status as it stands. Only a missing row or
        // a blank status gives "timeout".
        val fill = runCatching { ActionTrade.fillById(fillId) }.getOrNull()
        return Settled(
            status = fill?.optString("status")?.takeIf { it.isNotBlank() } ?: "timeout",
            fill = fill,
            waitedMs = waited,
            via = "poll",
        )
    }
}
