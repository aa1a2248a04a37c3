/*
 * Holds one purchasable variant of a product, with its price in minor currency units and its stock
 * count.
 */
package ai.evvivio.app

data class ProductOption(
    val sku: String,
    val title: String,
    val priceMinor: Long,
    val stock: Int,
    val sizeLabel: String,
    val colorCode: String,
    val colorLabel: String,
) {
    /**
     * Falls back to the title when the size label is blank.
     */
    val label: String
        get() = sizeLabel.ifBlank { title }

    fun price(currency: String): String = formatPrice(priceMinor, currency)
}
