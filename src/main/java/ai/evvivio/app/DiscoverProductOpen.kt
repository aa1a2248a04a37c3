package ai.evvivio.app

/**
 * Opens the product in its active colour.
 */
internal class DiscoverProductOpen(
  private val open: (Product, String) -> Unit,
  private val item: Product
) : () -> Unit {
  override fun invoke() = open(item, item.activeColorCode)
}
