/*
 * Click handler that asks the model to change this product option's cart count by +1.
 */
package ai.evvivio.app

internal class ProductOptionIncrement(
  private val model: CatalogViewModel,
  private val product: Product,
  private val option: ProductOption
) : () -> Unit {
  override fun invoke() = model.changeCart(product, option, 1)
}
