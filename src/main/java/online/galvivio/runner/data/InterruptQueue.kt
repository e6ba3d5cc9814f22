package online.galvivio.runner.data

import java.util.concurrent.ConcurrentLinkedQueue

object InterruptQueue {
    enum class Kind {
        NEW_RUNNER,
        GRADUATED,
        LEDGER_EXIT
    }

    data class Item(
        val kind: Kind,
        val payload: String,
        val outcome: Outcome? = null,
        val enqueuedAtMs: Long = System.currentTimeMillis()
    )

    private val q = ConcurrentLinkedQueue<Item>()
    private const val MIN_GAP_MS = 3_000L
    private const val NEW_RUNNER_STALE_MS = 120_000L
    private const val GRADUATED_STALE_MS = 120_000L
    /** Time after a completed fill during which graduated items are queued in the race view. */
    private const val QUIET_AFTER_FILL_MS = 45_000L
    @Volatile private var lastDrainAtMs = 0L
    @Volatile private var lastFillAtMs = 0L

    /** Records when the last fill completed. */
    fun markFillCompleted(atMs: Long = System.currentTimeMillis()) {
        lastFillAtMs = atMs
    }

    fun enqueue(item: Item) {
        if (item.kind == Kind.NEW_RUNNER) {
            // A repeat payload replaces the older item, so it goes to the tail with a fresh
            // enqueue time.
            q.removeIf { it.kind == Kind.NEW_RUNNER && it.payload == item.payload }
        }
        if (item.kind == Kind.GRADUATED) {
            q.removeIf { it.kind == Kind.GRADUATED && it.payload == item.payload }
        }
        if (item.kind == Kind.LEDGER_EXIT) {
            q.removeIf { it.kind == Kind.LEDGER_EXIT && it.payload == item.payload }
        }
        q.offer(item)
    }

    fun clearStale(now: Long = System.currentTimeMillis()) {
        q.removeIf { item ->
            when (item.kind) {
                // New-runner and graduated items older than 2 minutes are dropped unshown.
                Kind.NEW_RUNNER -> (now - item.enqueuedAtMs) > NEW_RUNNER_STALE_MS
                Kind.GRADUATED -> (now - item.enqueuedAtMs) > GRADUATED_STALE_MS
                // Ledger exits stay queued until acked.
                Kind.LEDGER_EXIT -> false // never treated as stale
            }
        }
    }

    /** Next item to show (if any). Ledger exits come first, then graduated items. */
    fun pollReady(now: Long = System.currentTimeMillis()): Item? {
        clearStale(now)
        // This enforces at least 3s between acked items. lastDrainAtMs starts at 0, so the first
        // poll is not held back.
        if (now - lastDrainAtMs < MIN_GAP_MS) return null
        val next = q.firstOrNull { it.kind == Kind.LEDGER_EXIT }
            ?: q.firstOrNull { it.kind == Kind.GRADUATED }
            ?: q.peek()
            ?: return null
        // The item stays queued until ack, so repeated polls return it again.
        return next
    }

    fun ack(item: Item) {
        // Removal is by data-class equality, so it matches an identical item.
        q.remove(item)
        lastDrainAtMs = System.currentTimeMillis()
    }

    fun size(): Int = q.size

    /**
     * True when the route (or its top-level segment) is one of the decision flows
     * (new runner picker, form, ticket, filling, etc.).
     */
    fun isDecisionRoute(route: String?): Boolean {
        if (route.isNullOrBlank()) return false
        val root = route.substringBefore("/")
        // A route counts if its first segment is listed or it starts with a listed name.
        return root in setOf("newRunner", "form", "ticket", "filling", "didntFill", "moveCheese") ||
            route.startsWith("newRunner") || route.startsWith("form") ||
            route.startsWith("ticket") || route.startsWith("filling") ||
            route.startsWith("didntFill") || route.startsWith("moveCheese")
    }

    /** Queue on decision routes, and in the race view shortly after a fill completed. */
    fun shouldQueueGraduated(route: String?, now: Long = System.currentTimeMillis()): Boolean {
        if (isDecisionRoute(route)) return true
        if (route == null) return false
        val inRace = route == "race" || route == "run/{id}" || route.startsWith("run/")
        if (!inRace) return false
        // A value of 0 means no fill has been recorded. With a fill at t, "run/42" queues until
        // t+45s.
        return lastFillAtMs > 0L && (now - lastFillAtMs) < QUIET_AFTER_FILL_MS
    }
}
