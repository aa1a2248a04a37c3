/*
 * Passes a server string to connectServer and returns its Boolean result.
 */
package ai.evvivio.app

private class ZevkAppConnectServer(
    private val receiver: CatalogViewModel,
) : (String) -> Boolean {
    override fun invoke(server: String) = receiver.connectServer(server)
}
