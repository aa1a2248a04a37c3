/*
 * Adapts a per-option content-type function to index form by reading items at that index.
 */
package ai.evvivio.app

internal class ProductOptionsContentType(
  private val contentType: (ProductOption) -> Any?,
  private val items: List<ProductOption>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
