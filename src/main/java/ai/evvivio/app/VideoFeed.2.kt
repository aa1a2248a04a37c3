package ai.evvivio.app

import android.content.SharedPreferences
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private fun readEntries(value: MutableState<List<FeedEntry>>) = value.value
private fun readVisible(value: MutableState<Boolean>) = value.value
private fun writeVisible(value: MutableState<Boolean>, next: Boolean) { value.value = next }
private fun readMuted(value: MutableState<Boolean>) = value.value
private fun writeMuted(value: MutableState<Boolean>, next: Boolean) { value.value = next }

// One page of the vertical feed; entries whose product is unknown render nothing.
@Composable
private fun PagerScope.FeedPage(
    page: Int,
    productsById: Map<String, Product>,
    entries: MutableState<List<FeedEntry>>,
    pagerState: PagerState,
    favoriteIds: Set<String>,
    isLoggedIn: Boolean,
    followedSellerIds: Set<String>,
    blockedSellerIds: Set<String>,
    currency: String,
    maxQuantity: Int,
    showDetails: Boolean,
    reviews: List<String>,
    sellerName: String,
    muted: MutableState<Boolean>,
    preferences: SharedPreferences,
    onOpenProduct: (String) -> Unit,
    onAddToCart: () -> Unit,
    onOpenSeller: () -> Unit,
    onNoteChanged: (Product, String) -> Unit,
    onSizeChanged: (Product, String) -> Unit,
    onColorChanged: (Product, String) -> Unit,
    onRetry: () -> Unit,
    onQuantityChanged: (Product, String) -> Unit,
    onGiftChanged: (Product, String) -> Unit,
    visible: MutableState<Boolean>,
) {
    // page must be a valid index into the current entries list or this lookup throws; an id
    // missing from productsById leaves the page empty.
    val product = productsById[readEntries(entries)[page].productId]
    if (product != null) {
        // Only the settled page plays, and only while the feed is visible and not being scrolled.
        val isActive = readVisible(visible) && page == pagerState.settledPage && !pagerState.isScrollInProgress
        // Arguments are passed by position, so their order must match FeedProductPage's parameter
        // order exactly.
        FeedProductPage(
            product,
            isActive,
            favoriteIds.contains(product.id),
            readMuted(muted),
            isLoggedIn,
            followedSellerIds.contains(product.sellerId),
            blockedSellerIds.contains(product.sellerId),
            currency,
            maxQuantity,
            showDetails,
            reviews,
            sellerName,
            remember(muted, preferences) {
                {
                    // Remembered with muted and preferences as keys, so this page keeps the same
                    // toggle lambda across recompositions.
                    writeMuted(muted, !readMuted(muted))
                    // Read after the toggle, so the stored "feed-muted" flag holds the new state;
                    // apply() writes it asynchronously.
                    preferences.edit().putBoolean("feed-muted", readMuted(muted)).apply()
                }
            },
            remember(onOpenProduct, product) { { onOpenProduct(product.id) } },
            onAddToCart,
            onOpenSeller,
            remember(onNoteChanged, product) { { it: String -> onNoteChanged(product, it) } },
            remember(onSizeChanged, product) { { it: String -> onSizeChanged(product, it) } },
            remember(onColorChanged, product) { { it: String -> onColorChanged(product, it) } },
            onRetry,
            remember(onQuantityChanged, product) { { it: String -> onQuantityChanged(product, it) } },
            remember(onGiftChanged, product) { { it: String -> onGiftChanged(product, it) } },
        )
    }
}
