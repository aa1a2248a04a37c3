package ai.evvivio.app

/**
 * Saves or unsaves this product.
 */
internal class DiscoverProductToggle(
  private val toggleSaved: (Product) -> Unit,
  private val item: Product
) : () -> Unit {
  override fun invoke() = toggleSaved(item)
}
