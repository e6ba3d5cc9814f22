package online.galvivio.runner.data

// Both lists start empty; no placeholder rows are shipped.
object WhoFeed {
    /**
     * These are read-only vals, so callers always get these empty lists.
     */
    val demo: List<WhoBuy> = emptyList()

    val callers: List<WhoBuy> = emptyList()
}
