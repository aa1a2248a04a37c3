/*
 * Turns a per-option key function into an index-based key lookup over items.
 */
package ai.evvivio.app

internal class ProductOptionsKey(
  private val key: (ProductOption) -> Any,
  private val items: List<ProductOption>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
