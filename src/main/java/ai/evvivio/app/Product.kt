/*
 * Models a catalog product and the views that depend on its color. Color lookups resolve a code
 * through CatalogRules into the colors list, and media, feed choice and selectingColor build on
 * that lookup. Purchase options come from variants, or from sku and defaultMedia when variants is
 * empty. Default arguments read activeColorCode, so the copy returned by selectingColor changes
 * their results.
 */
package ai.evvivio.app

import ai.evvivio.catalog.CatalogRules
import java.net.URI

data class Product(
    val id: String,
    val slug: String,
    val title: String,
    val category: String,
    val seller: String,
    val caption: String,
    val description: String,
    val currency: String,
    val shipping: String,
    val returns: String,
    val defaultMedia: ProductMedia,
    val activeColorCode: String,
    val colors: List<ProductColor>,
    val sku: String = "",
    val variants: List<ProductOption> = emptyList(),
    val sellerInfo: Seller? = null,
    val rating: Double = 0.0,
    val reviewCount: Int = 0,
    val server: String = "https://store.example",
) {
    val sellerId: String get() = sellerInfo?.id.orEmpty()
    val canFollow: Boolean get() = sellerInfo?.canFollow == true

    // Only slugs that form a single path segment get a store link.
    val website: String?
        get() {
            val validSlug = slug.takeUnless { value ->
                value.isBlank() || '/' in value || '\\' in value
            } ?: return null
            // The multi-argument URI constructor quotes illegal path characters, so the slug "a b"
            // becomes "/product/a%20b" before storeUrl combines it with server.
            return storeUrl(URI(null, null, "/product/$validSlug", null).toASCIIString(), server)
        }

    // Filters by color only when some option actually carries a color code.
    fun purchaseOptions(colorCode: String = activeColorCode): List<ProductOption> {
        val all = allPurchaseOptions
        // A blank code, or options that have no color codes, returns every option unfiltered.
        if (colorCode.isBlank() || all.none { it.colorCode.isNotBlank() }) return all
        return all.filter { it.colorCode == colorCode }
    }

    val allPurchaseOptions: List<ProductOption>
        get() = variants.ifEmpty {
            // A non-blank sku becomes one "Standard" option priced and stocked from defaultMedia;
            // a blank sku gives no options.
            if (sku.isBlank()) emptyList() else listOf(
                ProductOption(
                    sku = sku,
                    title = "Standard",
                    priceMinor = defaultMedia.priceMinor,
                    stock = defaultMedia.stock,
                    "",
                    "",
                    "",
                ),
            )
        }

    fun color(code: String = activeColorCode): ProductColor? =
        colors.getOrNull(CatalogRules.selectedColorIndex(colors.map { it.code }, code, activeColorCode))

    fun media(code: String = activeColorCode): ProductMedia = color(code)?.media ?: defaultMedia

    fun selectingColor(code: String): Product {
        // An unresolvable code returns this product unchanged. Otherwise the copy moves media,
        // active code and sku to the chosen color, so later default-argument calls follow it.
        val selected = color(code) ?: return this
        return copy(defaultMedia = selected.media, activeColorCode = selected.code, sku = selected.sku)
    }

    // Prefers a color that has a video when the active one has none.
    fun feedColorCode(): String {
        val active = color() ?: return activeColorCode
        if (active.media.videoUrl != null) return activeColorCode
        // If no color has a video, the active color's code is kept.
        return colors.firstOrNull { it.media.videoUrl != null }?.code ?: active.code
    }

    fun price(media: ProductMedia): String =
        formatPrice(media.priceMinor, currency)
}
