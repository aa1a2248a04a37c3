/*
 * Turns a per-product key function into an index-based key lookup over items.
 */
package ai.evvivio.app

internal class DiscoverItemKey(
  private val key: (Product) -> Any,
  private val items: List<Product>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
