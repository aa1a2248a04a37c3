/*
 * Wraps the view model's clearFollowError call as a no-argument function object.
 */
package ai.evvivio.app

private class ZevkAppClearFollowError(
    private val receiver: CatalogViewModel,
) : () -> Unit {
    override fun invoke() = receiver.clearFollowError()
}
