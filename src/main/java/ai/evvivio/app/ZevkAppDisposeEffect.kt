package ai.evvivio.app

import androidx.compose.runtime.DisposableEffectResult

/**
 * Refreshes the catalog when the effect leaves the composition.
 */
class ZevkAppDisposeEffect(
    private val model: CatalogViewModel,
) : DisposableEffectResult {
    /**
     * Compose also calls dispose when the effect's keys change, before it restarts.
     */
    override fun dispose() = model.refresh()
}
