/*
 * Holds the view model and calls its refresh when invoked.
 */
package ai.evvivio.app

private class ZevkAppRefreshC(
    private val receiver: CatalogViewModel,
) : () -> Unit {
    override fun invoke() = receiver.refresh()
}
