package online.galvivio.runner.data

/**
 * One recent-search row, persisted by [RecentSearches] as a plain JSON object
 * ({mint,chain,symbol,name}).
 */
data class RecentEntry(
    val mint: String,
    val chain: String,
    val symbol: String,
    val name: String
)
