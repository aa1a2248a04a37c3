/*
 * Turns a per-string key function into an index-based key lookup over items.
 */
package ai.evvivio.app

internal class DiscoverChipKey(
  private val key: (String) -> Any,
  private val items: List<String>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
