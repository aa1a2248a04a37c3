/*
 * Adapts a per-string content-type function to index form by reading items at that index.
 */
package ai.evvivio.app

internal class DiscoverChipContentType(
  private val contentType: (String) -> Any?,
  private val items: List<String>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
