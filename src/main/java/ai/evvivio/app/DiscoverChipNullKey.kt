package ai.evvivio.app

/**
 * Ignores its argument and returns null for every chip.
 */
private object DiscoverChipNullKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
