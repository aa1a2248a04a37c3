package ai.evvivio.app

/**
 * The endless, shuffled, product-deduplicated feed.
 *
 * Every catalog product plays once per pass — a pass is a random order — and
 * a new pass never starts with the product just seen when it holds more than
 * one product. Entries keep their stable slot ids.
 */
class FeedSession(private val shuffle: (List<String>) -> List<String> = List<String>::shuffled) {
    private var sequence = 0L
    var entries: List<FeedEntry> = emptyList()
        private set
    private var catalog: List<String> = emptyList()
    private val remaining = ArrayDeque<String>()

    /**
     * Rebuilds the feed from the given catalog, keeping entries whose product
     * is still in it and seeding a shuffled first pass when empty. Returns the
     * fresh index of `activeId`, or the top if it has been filtered out.
     */
    fun reconcile(productIds: List<String>, activeId: Long? = null): Int {
        // Sorting and deduplicating means a reordered or repeated input list does not count as a
        // catalog change, so the pass in progress survives.
        val pool = productIds.distinct().sorted()
        if (pool != catalog) {
            catalog = pool
            // The unplayed rest of the pass may name products no longer in the catalog, so it is
            // thrown away.
            remaining.clear()
        }
        entries = entries.filter { it.productId in catalog }
        if (entries.isEmpty()) append(12)
        // An absent or null activeId gives -1 here, which becomes 0, the top.
        return entries.indexOfFirst { it.id == activeId }.coerceAtLeast(0)
    }

    /**
     * Refill before the tail shows and release the head the pager has paged
     * away from. Returns how many entries were dropped from the head.
     */
    fun extend(activeIndex: Int): Int {
        if (activeIndex !in entries.indices) return 0
        // Fewer than 7 entries from the active one to the end adds 12 more.
        if (entries.size - activeIndex < 7) append(12)
        // Keeps 20 entries behind the active one; e.g. 80 entries with active index 30 drops 10,
        // and the active entry moves to index 20.
        val drop = if (entries.size > 64 && activeIndex > 24) activeIndex - 20 else 0
        if (drop > 0) entries = entries.drop(drop)
        return drop
    }

    private fun append(count: Int) {
        // With an empty catalog nothing is added and the feed stays empty.
        if (catalog.isEmpty()) return
        val batch = ArrayList<FeedEntry>(count)
        repeat(count) {
            if (remaining.isEmpty()) {
                val pass = shuffle(catalog).toMutableList()
                // The product seen last: from this batch, else from the feed so far
                val last = batch.lastOrNull()?.productId ?: entries.lastOrNull()?.productId
                // Swapping the first two entries avoids showing the same product twice in a row
                // across passes.
                if (pass.size > 1 && pass.first() == last) {
                    pass[0] = pass[1].also { pass[1] = pass[0] }
                }
                remaining.addAll(pass)
            }
            batch.add(FeedEntry(++sequence, remaining.removeFirst()))
        }
        entries = entries + batch
    }
}
