package ai.evvivio.app

import android.animation.ValueAnimator
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.runtime.snapshotFlow

// Vertical feed of the products that have a video; shows an empty state with
// browse and account actions when none of them do.
@Composable fun VideoFeed(
    products: List<Product>,
    saved: Set<String>,
    toggleSaved: (String) -> Unit,
    open: (Product, String) -> Unit,
    browse: () -> Unit,
    account: () -> Unit,
    addToCart: (Product, String) -> Unit,
    showCart: () -> Unit,
    share: (Product, String) -> Unit,
    follow: (Product, String) -> Unit,
    removeFromCart: (Product, String) -> Unit = { _, _ -> },
    cart: List<CartRow> = emptyList(),
    following: Set<String> = emptySet(),
    followingBusy: Set<String> = emptySet(),
    viewer: String? = null,
    cartQuantity: Int = 0,
    cartBusy: Boolean = false,
    server: String = "https://storefront.example/"
) {
    val playable = remember(products) {
        products.filter { it.defaultMedia.videoUrl != null || it.colors.any { color -> color.media.videoUrl != null } }
    }
    if (playable.isEmpty()) { Column(Modifier.fillMaxSize().background(Color.Black).padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { Text("Discover something new", color = Color.White, fontSize = 22.sp); Text("Browse the catalog while sellers prepare their next videos.", Modifier.padding(vertical = 16.dp), color = Color.White.copy(.8f)); TextButton(browse) { Text("Browse") }; TextButton(account) { Text("Orders and account") } }; return }
    // Sorted, so a reordering of products alone leaves the list equal and does not restart the
    // effect keyed on it.
    val ids = remember(playable) { playable.map { it.id }.sorted() }
    val byId = remember(playable) { playable.associateBy { it.id } }
    val session = remember { FeedSession() }
    // Runs one reconcile on first composition so the pager starts with entries; only the session's
    // entries are kept, not the return value.
    val entries = remember { mutableStateOf(session.reconcile(ids).let { session.entries }) }
    val pager = rememberPagerState(initialPage = 0, pageCount = { entries.value.size })
    val context = LocalContext.current
    val preferences = remember(context) { context.getSharedPreferences("zevk-buyer", Context.MODE_PRIVATE) }
    val lifecycleActive = remember { mutableStateOf(false) }
    // The preference is read only on first creation; a restored value wins afterwards.
    val muted = rememberSaveable { mutableStateOf(preferences.getBoolean("feed-muted", false)) }
    // Read once, so a change to the system animation setting is not picked up here.
    val animationsEnabled = remember { ValueAnimator.areAnimatorsEnabled() }
    LifecycleResumeEffect(Unit) { lifecycleActive.value = true; onPauseOrDispose { lifecycleActive.value = false } }
    // Reconciling against the entry id on the settled page gives back the index that entry now
    // has, so the viewer stays on the same item when the product list changes. The scroll is
    // skipped when no entries are left.
    LaunchedEffect(ids) { val reconciled = session.reconcile(ids, entries.value.getOrNull(pager.settledPage)?.id); entries.value = session.entries; if (entries.value.isNotEmpty()) pager.scrollToPage(reconciled) }
    // distinctUntilChanged passes each change of settled page or scrolling state to the collector
    // once.
    LaunchedEffect(pager, session) { snapshotFlow { pager.settledPage to pager.isScrollInProgress }.distinctUntilChanged().collect(VideoFeedPageCollector(session, pager, entries)) }
    // Pages are keyed by entry id, so those ids must be unique. A page keeps its state when
    // entries move.
    VerticalPager(pager, Modifier.fillMaxSize().background(Color.Black), key = { entries.value[it].id }) { page ->
        val entry = entries.value.getOrNull(page)
        val product = byId[entry?.productId]
        if (product != null && entry != null) {
            // Tries the entry's colour, then the first colour with a video, then any colour.
            // colors must not be empty, since the last first() throws.
            val selectedColor = product.colors.firstOrNull { color -> color.key == entry.colorKey } ?: product.colors.firstOrNull { it.media.hasVideo } ?: product.colors.firstOrNull() ?: product.colors.first()
            // Only the settled page plays, never mid-scroll, and only between resume and pause.
            val shouldPlay = page == pager.settledPage && !pager.isScrollInProgress && lifecycleActive.value
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                if (selectedColor.media.hasVideo) ZevkVideoPlayer(selectedColor.media.videoUrl, selectedColor.media.posterUrl, shouldPlay, product.name, muted = muted.value, animationsEnabled = animationsEnabled, modifier = Modifier.fillMaxSize()) else AsyncImage(selectedColor.media.posterUrl ?: selectedColor.media.imageUrl, product.name, Modifier.fillMaxSize())
                // The new mute state is saved so later feeds start the same way. The save/unsave
                // event is picked before toggleSaved, from the set as it was before the tap.
                Column(Modifier.align(Alignment.CenterEnd).padding(end = 8.dp, bottom = 92.dp), horizontalAlignment = Alignment.CenterHorizontally) { TextButton(onClick = { val next = !muted.value; muted.value = next; preferences.edit().putBoolean("feed-muted", next).apply() }) { Icon(if (muted.value) Icons.AutoMirrored.Rounded.VolumeOff else Icons.AutoMirrored.Rounded.VolumeUp, if (muted.value) "Unmute video" else "Mute video", tint = Color.White) }; TextButton({ val next = !saved.contains(product.id); toggleSaved(product.id); product.analyticsItem(selectedColor.key).buyerAnalyticsEvent(if (next) "save" else "unsave", "watch") }) { Icon(if (product.id in saved) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, if (product.id in saved) "Saved" else "Save", tint = Color.White) }; TextButton({ open(product, selectedColor.key) }) { Icon(Icons.Rounded.Info, "Details", tint = Color.White) } }
                VideoFeedSellerPanel(product, selectedColor.key, entry, following, followingBusy, viewer, cartQuantity, cartBusy, cart, server, open, addToCart, removeFromCart, showCart, share, follow, Modifier.align(Alignment.BottomStart).navigationBarsPadding().padding(end = 72.dp, bottom = 24.dp))
            }
        }
    }
}
