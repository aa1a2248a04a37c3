/*
 * Adapts a per-product span function to the grid's index-based span callback. The span scope is
 * passed through unchanged, and the product at the given index is read from items.
 */
package ai.evvivio.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class DiscoverItemSpan(
  private val span: (LazyGridItemSpanScope, Product) -> GridItemSpan,
  private val items: List<Product>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
