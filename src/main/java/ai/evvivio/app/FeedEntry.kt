package ai.evvivio.app

/** One slot in the endless feed: a unique id and the catalog product it plays.
 * The same product can appear several times. */
data class FeedEntry(
    val id: Long,
    val productId: String,
)
