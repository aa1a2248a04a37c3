package ai.evvivio.app

/**
 * Ignores its argument and returns null for every option.
 */
private object ProductOptionsNullKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
