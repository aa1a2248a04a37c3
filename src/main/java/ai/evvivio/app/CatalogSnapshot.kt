/*
 * Decoded products plus the optional viewer and csrf strings from one response.
 */
package ai.evvivio.app

data class CatalogSnapshot(
    val products: List<Product>,
    val viewer: String?,
    val csrf: String?
)
