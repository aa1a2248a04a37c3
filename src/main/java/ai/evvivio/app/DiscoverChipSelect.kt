package ai.evvivio.app

import androidx.compose.runtime.MutableState

/**
 * Makes this chip's category the chosen one.
 */
internal class DiscoverChipSelect(
  private val item: String,
  private val categoryState: MutableState<String>
) : () -> Unit {
  override fun invoke() {
    categoryState.value = item
  }
}
