/*
 * Holds one cart line; id joins the product id and variant with a NUL character, and linePrice
 * formats price times quantity.
 */
package ai.evvivio.app

data class CartRow(
    val productID: String, val title: String, val price: Long, val currency: String, val variant: String,
    val variantTitle: String?, val quantity: Int, val stock: Int, val image: String?, val available: Boolean?,
) { val id get() = "$productID\u0000$variant"; val linePrice get() = formatPrice(price * quantity, currency) }
