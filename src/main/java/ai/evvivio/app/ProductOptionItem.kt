/*
 * Renders one lazy-list row for a product option, with its label, an SKU line when the label is
 * shared, price or sold-out text, and quantity controls. The shown quantity comes from the view
 * model's cart, and increase and decrease go to remembered callback objects.
 */
package ai.evvivio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class ProductOptionItem(
    private val items: List<ProductOption>,
    private val model: CatalogViewModel,
    private val product: Product,
    private val options: List<ProductOption>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val option = items[index]
        // Quantity is 0 when no cart line matches both this product's id and the option's SKU as
        // variant.
        val qty = model.cart.find { it.productID == product.id && it.variant == option.sku }?.quantity ?: 0
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.Start,
            Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(option.label)
                // Options sharing a label are told apart by their SKU
                if (options.count { it.label == option.label } > 1) {
                    Text("SKU · ${option.sku}", style = MaterialTheme.typography.labelSmall)
                }
                Text(
                    if (option.stock > 0) option.price(product.currency) else "Sold out",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            QuantityControls(
                qty = qty,
                enabled = !model.cartBusy,
                canIncrease = option.stock > qty && qty < 99,
                label = option.label + if (options.count { it.label == option.label } > 1) ", ${option.sku}" else "",
                onIncrease = remember(model, product, option) { ProductOptionIncrement(model, product, option) },
                onDecrease = remember(model, product, option) { ProductOptionDecrement(model, product, option) },
            )
        }
        HorizontalDivider()
    }
}
