/*
 * Forwards an item id string to the view model's toggleSaved.
 */
package ai.evvivio.app

private class ZevkAppToggleSavedA(
    private val receiver: CatalogViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) = receiver.toggleSaved(id)
}
