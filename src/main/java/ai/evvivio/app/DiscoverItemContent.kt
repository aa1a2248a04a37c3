/*
 * Draws one product card of a lazy grid by index. It reads the product, checks whether its id is
 * in the saved set, and hands ProductCard open and toggle handlers bound to that product.
 */
package ai.evvivio.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class DiscoverItemContent(
  private val items: List<Product>,
  private val saved: Set<String>,
  private val open: (Product, String) -> Unit,
  private val toggleSaved: (Product) -> Unit
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    val item = items[index]
    val isSaved = saved.contains(item.id)
    // Remembered per callback and product, so recomposition reuses the same handler objects unless
    // either input changes.
    val openItem = remember(open, item) { DiscoverProductOpen(open, item) }
    val toggle = remember(toggleSaved, item) { DiscoverProductToggle(toggleSaved, item) }
    ProductCard(item, isSaved, openItem, toggle)
  }
}
