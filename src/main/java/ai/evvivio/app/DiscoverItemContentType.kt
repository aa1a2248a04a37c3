/*
 * Adapts a per-product content-type function to index form by reading items at that index.
 */
package ai.evvivio.app

internal class DiscoverItemContentType(
  private val contentType: (Product) -> Any?,
  private val items: List<Product>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
