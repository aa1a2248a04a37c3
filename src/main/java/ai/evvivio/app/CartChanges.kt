/*
 * Produces updated cart row lists: change steps one option's quantity up or down within its stock,
 * and merge folds a guest cart into an account cart by row id.
 */
package ai.evvivio.app

internal object CartChanges {
    fun change(rows: List<CartRow>, product: Product, option: ProductOption, delta: Int): List<CartRow> {
        if (option !in product.allPurchaseOptions || delta !in intArrayOf(-1, 1))
            throw ShoppingException("Refresh the catalog to check this option.")
        val current = rows.firstOrNull { it.productID == product.id && it.variant == option.sku }?.quantity ?: 0
        // Stock is clamped to 0..99, so a quantity never goes above 99; with stock 150 and 99
        // already in the cart, an increase throws.
        val inventory = option.stock.coerceIn(0, 99)
        if (delta > 0 && current >= inventory)
            throw ShoppingException("No more of this option are available.")
        val quantity = (current + delta).coerceIn(0, inventory)
        // The old row is dropped and re-added at the end when the quantity stays above zero, so a
        // changed row moves to the end of the list.
        val result = rows.filterNot { it.productID == product.id && it.variant == option.sku }.toMutableList()
        if (quantity > 0) {
            result += CartRow(product.id, product.title, option.priceMinor, product.currency,
                option.sku, option.title, quantity, option.stock, product.media(option.colorCode).imageUrls.firstOrNull(), true)
        }
        if (result.size > 100) throw ShoppingException("Your cart can hold up to 100 different options.")
        return result
    }

    fun merge(guest: List<CartRow>, account: List<CartRow>): List<CartRow> {
        val rows = LinkedHashMap<String, CartRow>()
        // Account rows keep their order, and guest-only rows are appended after them.
        account.forEach { rows[it.id] = it }
        // A row present in both carts keeps the larger of the two quantities.
        guest.forEach { row ->
            rows[row.id] = rows[row.id]?.let { it.copy(quantity = maxOf(it.quantity, row.quantity)) } ?: row
        }
        return rows.values.toList()
    }
}
