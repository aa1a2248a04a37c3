/*
 * One color choice of a product, with its own media and optional sku.
 */
package ai.evvivio.app

data class ProductColor(
    val code: String,
    val label: String,
    val media: ProductMedia,
    val sku: String = "",
)
