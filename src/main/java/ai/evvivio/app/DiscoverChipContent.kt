/*
 * Renders one category chip of a lazy row from its index. It reads the label string, marks the
 * chip selected when it equals the category that discoverCategory reads from the shared state, and
 * attaches a click handler bound to that item.
 */
package ai.evvivio.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DiscoverChipContent(
  private val items: List<String>,
  private val categoryState: MutableState<String>
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    val selected = discoverCategory(categoryState) == item
    // Keyed on the state and the item, so the same handler object survives recomposition and is
    // rebuilt only when either one changes.
    val select = remember(categoryState, item) { DiscoverChipSelect(item, categoryState) }
    FilterChip(
      selected = selected,
      onClick = select,
      label = DiscoverChipLabel(item),
      shape = CircleShape
    )
  }
}
