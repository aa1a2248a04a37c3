/*
 * Key function that ignores its argument and returns null for every item.
 */
package ai.evvivio.app

internal object DiscoverChipNullKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
