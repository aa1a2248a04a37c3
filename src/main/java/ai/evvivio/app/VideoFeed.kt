/*
 * Renders a full-screen vertical feed of store product videos with mute, save, follow and cart
 * controls, plus a single-product video preview. VideoFeed keeps a FeedSession whose entries back
 * the pager. It reconciles those entries when the product ids change and extends them each time a
 * page settles, through VideoFeedPageCollector, shifting the pager when entries are dropped from
 * the head. Each page picks one colour and hands its video to a player built by storePlayer, which
 * loops and plays only while its page is settled and the screen is resumed. ProductVideoPreview
 * uses FeedPlayer instead and rebuilds it on retry, while mute is shared by every page and
 * persisted in shared preferences.
 */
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
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Search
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
import androidx.compose.foundation.layout.statusBarsPadding
import coil.compose.AsyncImage
import androidx.compose.foundation.clickable
import androidx.compose.ui.layout.ContentScale
import java.net.URI
import kotlinx.coroutines.flow.FlowCollector
import android.content.SharedPreferences
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Share
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import android.view.LayoutInflater
import android.view.View
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import okhttp3.OkHttpClient
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.media3.common.PlaybackException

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
    // Keeps a product when its default media or any of its colours has a video URL; recomputed
    // only when a different products list instance arrives.
    val playable = remember(products) {
        products.filter { it.defaultMedia.videoUrl != null || it.colors.any { color -> color.media.videoUrl != null } }
    }
    // Because this returns early, the session, pager and other remembered state below exist only
    // once at least one product has a video, and they are forgotten again if the list becomes
    // empty.
    if (playable.isEmpty()) { Column(Modifier.fillMaxSize().background(Color.Black).padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { Text("Discover something new", color = Color.White, fontSize = 22.sp); Text("Browse the catalog while sellers prepare their next videos.", Modifier.padding(vertical = 16.dp), color = Color.White.copy(.8f)); TextButton(browse) { Text("Browse") }; TextButton(account) { Text("Orders and account") } }; return }
    // Sorted so that the same products in a new order give an equal list, and the reconcile effect
    // keyed on it does not rerun: [b, a] and [a, b] both yield [a, b].
    val ids = remember(playable) { playable.map { it.id }.sorted() }
    // Pages look up their product here; an entry whose product is missing from this map gets a
    // blank page.
    val byId = remember(playable) { playable.associateBy { it.id } }
    // The session owns the ordered entry list; entries below holds session.entries as last read
    // and is what the pager observes, so it is reassigned after every reconcile or extend.
    val session = remember { FeedSession() }
    val entries = remember { mutableStateOf(session.reconcile(ids).let { session.entries }) }
    // The page count follows entries, so it changes as soon as entries is reassigned.
    val pager = rememberPagerState(initialPage = 0, pageCount = { entries.value.size })
    val context = LocalContext.current
    val preferences = remember(context) { context.getSharedPreferences("zevk-buyer", Context.MODE_PRIVATE) }
    val lifecycleActive = remember { mutableStateOf(false) }
    // Starts from the persisted "feed-muted" flag; rememberSaveable keeps the value across
    // configuration changes, and the mute button writes each change back, so all pages share one
    // setting that outlives the screen.
    val muted = rememberSaveable { mutableStateOf(preferences.getBoolean("feed-muted", false)) }
    // Read once when first remembered; when system animations are off, the buffering spinner on
    // feed videos is never shown.
    val animationsEnabled = remember { ValueAnimator.areAnimatorsEnabled() }
    // Marks the screen as resumed; pausing or leaving composition clears it, which stops every
    // page through shouldPlay.
    LifecycleResumeEffect(Unit) { lifecycleActive.value = true; onPauseOrDispose { lifecycleActive.value = false } }
    // Runs on first composition and whenever the sorted ids change. It passes the id of the
    // currently settled entry, or null when there is none, and scrolls to the index reconcile
    // returns after entries is replaced; the scroll is skipped for an empty list, where no page
    // exists.
    LaunchedEffect(ids) { val reconciled = session.reconcile(ids, entries.value.getOrNull(pager.settledPage)?.id); entries.value = session.entries; if (entries.value.isNotEmpty()) pager.scrollToPage(reconciled) }
    // Emits the settled page and the scrolling flag only when either changes; the collector
    // ignores pairs taken mid-scroll.
    LaunchedEffect(pager, session) { snapshotFlow { pager.settledPage to pager.isScrollInProgress }.distinctUntilChanged().collect(VideoFeedPageCollector(session, pager, entries)) }
    // Entry ids are the page keys and must be unique within the list; with these keys a page's
    // remembered state follows its entry rather than its index when entries are added or dropped.
    VerticalPager(pager, Modifier.fillMaxSize().background(Color.Black), key = { entries.value[it].id }) { page ->
        val entry = entries.value.getOrNull(page)
        // Null when the index is past the current entries or the entry's product has left the
        // list; the page then draws nothing over the black pager.
        val product = byId[entry?.productId]
        if (product != null && entry != null) {
            // Tries the feed colour, then the first colour with a video, then any colour, then the
            // product's own media when it has no colours.
            val selectedColor = product.colors.firstOrNull { color -> color.code == product.feedColorCode() } ?: product.colors.firstOrNull { it.media.videoUrl != null } ?: product.colors.firstOrNull() ?: ProductColor(product.activeColorCode, "", product.defaultMedia, product.sku)
            // Only the settled page plays, and only while no scroll runs and the screen is
            // resumed: in a swipe from page 3 to 4, page 3 stops when the drag begins and page 4
            // starts once it settles.
            val shouldPlay = page == pager.settledPage && !pager.isScrollInProgress && lifecycleActive.value
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // The chosen colour can lack a video even though the product has one on another
                // colour; such a page shows that colour's first image instead. The poster comes
                // from the same colour's images.
                if (selectedColor.media.videoUrl != null) ZevkVideoPlayer(selectedColor.media.videoUrl, selectedColor.media.imageUrls.firstOrNull(), shouldPlay, product.title, muted = muted.value, animationsEnabled = animationsEnabled, modifier = Modifier.fillMaxSize()) else AsyncImage(selectedColor.media.imageUrls.firstOrNull(), product.title, Modifier.fillMaxSize())
                // The feed hides the app's bars, so its top row leads to search and to the account tabs.
                Row(Modifier.fillMaxWidth().statusBarsPadding().padding(16.dp), verticalAlignment = Alignment.CenterVertically) { ZevkWordmark(); Box(Modifier.weight(1f)); FeedCircleControl("Search", Icons.Rounded.Search, browse); FeedCircleControl("Orders and account", Icons.Rounded.AccountCircle, account) }
                // The save handler computes the new state before calling toggleSaved, because
                // saved is a parameter that changes only on the next recomposition; the analytics
                // event therefore names the state the tap leads to, "save" when the product was
                // not yet in saved.
                Column(Modifier.align(Alignment.CenterEnd).padding(end = 8.dp, bottom = 92.dp), horizontalAlignment = Alignment.CenterHorizontally) { TextButton(onClick = { val next = !muted.value; muted.value = next; preferences.edit().putBoolean("feed-muted", next).apply() }) { Icon(if (muted.value) Icons.AutoMirrored.Rounded.VolumeOff else Icons.AutoMirrored.Rounded.VolumeUp, if (muted.value) "Unmute video" else "Mute video", tint = Color.White) }; TextButton({ val next = !saved.contains(product.id); toggleSaved(product.id); product.analyticsItem(selectedColor.code).buyerAnalyticsEvent(if (next) "save" else "unsave", "watch") }) { Icon(if (product.id in saved) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, if (product.id in saved) "Saved" else "Save", tint = Color.White) }; TextButton({ open(product, selectedColor.code) }) { Icon(Icons.Rounded.Info, "Details", tint = Color.White) } }
                // The panel stops 72dp short of the right edge, leaving room for the column of
                // buttons on the right.
                VideoFeedSellerPanel(product, selectedColor.code, entry, following, followingBusy, viewer, cartQuantity, cartBusy, cart, server, open, addToCart, removeFromCart, showCart, share, follow, Modifier.align(Alignment.BottomStart).navigationBarsPadding().padding(end = 72.dp, bottom = 24.dp))
            }
        }
    }
}

private fun readEntries(value: MutableState<List<FeedEntry>>) = value.value
private fun readVisible(value: MutableState<Boolean>) = value.value
private fun writeVisible(value: MutableState<Boolean>, next: Boolean) { value.value = next }
private fun readMuted(value: MutableState<Boolean>) = value.value
private fun writeMuted(value: MutableState<Boolean>, next: Boolean) { value.value = next }

// Clears the busy flag, bumps the counter and stores the new follow state.
private fun afterFollowTap(value: Boolean, followBusy: MutableState<Boolean>, shares: MutableState<Int>, following: MutableState<Boolean>) {
    followBusy.value = false
    shares.value += 1
    following.value = value
}

// Seller, follow, mute, save and share controls followed by the price.
@Composable
private fun FeedMetadata(product: Product, media: ProductMedia, slug: String, isActive: Boolean, saved: Boolean, muted: Boolean, following: Boolean, followBusy: Boolean, toggleMute: () -> Unit, toggleSaved: () -> Unit, share: (String) -> Unit, follow: (String) -> Unit) {
    // When a seller is shown, its name takes the spare width; otherwise the spacer further down
    // takes it, so the price stays at the right end either way.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.fillMaxWidth()) {
        if (product.seller.isNotBlank()) {
            Text(product.seller, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // Remembered per slug and callback, so the button keeps the same onClick instance
            // across recompositions instead of receiving a new lambda each time.
            val followAction = remember(slug, follow) { { follow(slug) } }
            // Disabled while a follow request is busy or the product cannot be followed; the
            // label's alpha repeats the same condition and drops to half.
            TextButton(onClick = followAction, enabled = product.canFollow && !followBusy, contentPadding = PaddingValues(0.dp), content = {
                Text(if (following) "Following" else "Follow", color = Color.White.copy(alpha = if (product.canFollow && !followBusy) 1f else 0.5f), fontSize = 10.sp, modifier = Modifier.border(1.dp, Color.White.copy(alpha = 0.65f), CircleShape).padding(horizontal = 8.dp, vertical = 4.dp))
            })
        }
        // The mute control appears only on the active tile and only when there is a video to mute.
        if (isActive && media.videoUrl != null) {
            FeedCircleControl(label = if (muted) "Unmute video" else "Mute video", icon = if (muted) ZevkIcons.volumeOff else ZevkIcons.volumeUp, onClick = toggleMute)
        }
        FeedCircleControl(label = if (saved) "Unsave product" else "Save product", icon = if (saved) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder, onClick = toggleSaved)
        // Remembered for the same reason as the follow action, so the share control receives a
        // stable onClick.
        FeedCircleControl(label = "Share ${product.title}", icon = Icons.Outlined.Share, onClick = remember(slug, share) { { share(slug) } })
        if (product.seller.isBlank()) {
            Box(Modifier.weight(1f))
        }
        Text(product.price(media), color = Color.White, fontSize = 17.sp, maxLines = 1)
    }
}

@Composable
private fun FeedCircleControl(label: String, icon: ImageVector, onClick: () -> Unit) {
    // The touch area is 38 by 48dp while the drawn ring is 29dp, so the tap target is larger than
    // the visible circle; label is the icon's content description.
    IconButton(onClick = onClick, modifier = Modifier.size(38.dp, 48.dp)) {
        Box(Modifier.size(29.dp).border(1.3.dp, Color.White.copy(.6f), CircleShape), contentAlignment = Alignment.Center) {
            Icon(icon, label, Modifier.size(16.dp), Color.White)
        }
    }
}

@Composable
private fun FeedCommerce(label: String, description: String, border: Color, enabled: Boolean = true, action: () -> Unit) {
    // The description replaces what accessibility services announce, so a short visible label such
    // as "Buy" is read with its product title.
    TextButton(onClick = action, modifier = Modifier.semantics { contentDescription = description }, enabled = enabled) {
        // Disabled buttons are drawn at half opacity on top of TextButton's own disabled handling.
        Box(Modifier.size(68.dp, 34.dp).alpha(if (enabled) 1f else .5f).border(1.3.dp, border, RoundedCornerShape(11.dp)), contentAlignment = Alignment.Center) {
            Text(label, color = Color.White, fontSize = 11.sp, maxLines = 1)
        }
    }
}

/**
 * Selection is tracked by colour label, not code, and tapping the selected swatch passes null to
 * clear it.
 */
@Composable fun ColorChoices(
  colors: List<ProductColor>,
  selected: String?,
  onSelect: (String?) -> Unit,
) {
  // Nothing to choose with fewer than two colours.
  if (colors.size < 2) return

  LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Labels are the item keys, so they must be unique within the colour list.
    items(colors, key = { it.label }) { color ->
      val active = selected == color.label

      // The active swatch gets the Accent fill and a brighter border; the others get a translucent
      // black fill.
      Surface(
        shape = RoundedCornerShape(14.dp),
        color = if (active) Accent else Color.Black.copy(alpha = 0.45f),
        border = BorderStroke(1.dp, if (active) Color.White.copy(alpha = 0.70f) else Color.White.copy(alpha = 0.12f)),
        onClick = { onSelect(if (active) null else color.label) },
        modifier = Modifier.size(width = 68.dp, height = 54.dp),
      ) {
        Column(
          modifier = Modifier.padding(6.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
          verticalArrangement = Arrangement.Center,
        ) {
          // The dot is drawn from ProductColor.color(), so codes that do not parse still get a
          // stable hue.
          Box(
            Modifier.size(18.dp).clip(CircleShape).background(color.color()).border(1.dp, Color.White.copy(alpha = 0.72f), CircleShape),
          )
          Text(color.label, color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
          // Only the selected colour gets the extra caption.
          if (active) Text("Selected", color = Color.White.copy(alpha = 0.78f), fontSize = 8.sp)
        }
      }
    }
  }
}

// The swatch: the colour that the code names (such as "#6b7d3a" or "olive"), else a hue picked
// from the code, so each code keeps its own swatch.
private fun ProductColor.color(): Color =
  runCatching { Color(android.graphics.Color.parseColor(code)) }
    .getOrElse { Color.hsv(code.hashCode().mod(360).toFloat(), 0.45f, 0.75f) }

// Single-product video preview with an error message and a retry button.
@Composable fun ProductVideoPreview(
  url: String,
  server: String,
) {
  // shouldPlay mirrors only the lifecycle; failed and attempt are keyed on url and server, so a
  // new video starts with no error and no retry count from the previous one.
  var shouldPlay by remember { mutableStateOf(false) }
  var failed by remember(url, server) { mutableStateOf(false) }
  var attempt by remember(url, server) { mutableStateOf(0) }

  // Plays while the screen is resumed; stops on pause or disposal.
  LifecycleResumeEffect(url, server) {
    // Setting this composes FeedPlayer; clearing it on pause removes FeedPlayer, whose disposal
    // releases the player, so returning to the screen plays the video again from the start.
    shouldPlay = true
    onPauseOrDispose { shouldPlay = false }
  }

  Box(Modifier.fillMaxSize().background(Color.Black)) {
    if (shouldPlay) {
      // attempt is part of the key, so Retry discards the old FeedPlayer composition together with
      // its remembered player and builds a fresh one: attempt 0 becoming 1 yields a new player for
      // the same URL.
      androidx.compose.runtime.key(url, server, attempt) {
        FeedPlayer(
          url = url,
          server = server,
          muted = false,
          playing = true,
          showControls = true,
        ) { failed = it }
      }
    }
    // The error overlay sits above the player; Retry clears it first, so it disappears while the
    // new player loads.
    if (failed) {
      Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("This video couldn’t load", color = Color.White)
        TextButton(
          onClick = {
            failed = false
            attempt += 1
          },
        ) {
          Text("Retry")
        }
      }
    }
  }
}

// Video feed player
// -----------------------------------------------------------------------------

// A looping player for one store video, sent with the server's stored cookies.
private fun storePlayer(context: Context, url: String, server: String): ExoPlayer {
        // Redirects are disabled for plain and TLS requests, so a video URL that answers with a
        // redirect is not followed and playback reports an error; requests go only to the given
        // URL.
        val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        val dataSourceFactory = OkHttpDataSource.Factory(client)
        // When storeCookies returns a value, it is sent as the Cookie header on every request made
        // by this data source; otherwise no Cookie header is set here.
        storeCookies(url, server)?.let {
            dataSourceFactory.setDefaultRequestProperties(mapOf("Cookie" to it))
        }
        // The player comes back unprepared; callers attach their listeners, call prepare() and
        // must release() it themselves.
        return ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build().apply {
                setMediaItem(MediaItem.fromUri(url))
                // REPEAT_MODE_ONE loops the single item indefinitely.
                repeatMode = Player.REPEAT_MODE_ONE
            }
}

/// Looping preview player for one video URL, fetched through OkHttp with the
/// server's stored cookies. Shows a spinner until the player is ready.
/// State is per-composition, so scrolling a video out and back in re-plays from
/// 0.
@Composable
private fun FeedPlayer(
    url: String,
    server: String,
    muted: Boolean,
    playing: Boolean,
    // Shows Media3's standard controls (seek bar, play/pause, etc.) so the user
    // can scrub.
    showControls: Boolean = false,
    failure: (Boolean) -> Unit
) {
    val context = LocalContext.current
    // didFail tells disposal whether to report a clean end, loading drives the spinner and
    // showSubtitles drives the subtitle view.
    val didFail = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val showSubtitles = remember { mutableStateOf(false) }
    // A new player is built whenever url, context or server changes, and the DisposableEffect
    // keyed on the player then releases the old one.
    val player = remember(url, context, server) { storePlayer(context, url, server) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Only logs the new size and whether the current tracks include a text track;
                // nothing else depends on it.
                val hasTextTrack = player.currentTracks.isTypeSupported(C.TRACK_TYPE_TEXT, true)
                android.util.Log.d(
                    "VideoFeed",
                    "preview size ${videoSize.width}x${videoSize.height}; textTrack=$hasTextTrack"
                )
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // READY clears an earlier failure, hides the spinner and shows subtitles only when
                // the current tracks contain a supported text track, counting tracks beyond the
                // device's declared capabilities.
                if (playbackState == Player.STATE_READY) {
                    didFail.value = false
                    loading.value = false
                    val hasTextTrack = player.currentTracks.isTypeSupported(C.TRACK_TYPE_TEXT, true)
                    showSubtitles.value = hasTextTrack
                    android.util.Log.d("VideoFeed", "preview ready; textTrack=$hasTextTrack")
                }
                // IDLE and ENDED are both reported as failure; READY and BUFFERING return without
                // touching didFail.
                if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) return
                didFail.value = true
                failure(true)
            }
            override fun onPlayerError(error: PlaybackException) {
                // After an error the spinner comes back and the view is hidden through didFail,
                // leaving the caller's error UI on top.
                loading.value = true
                showSubtitles.value = false
                didFail.value = true
                failure(true)
            }
        }
        player.addListener(listener)
        player.prepare()
        // The listener is removed before release, so the failure callback cannot fire once
        // disposal has begun; a player that never failed reports false, letting the caller clear
        // its error state.
        onDispose {
            player.removeListener(listener)
            if (!didFail.value) failure(false)
            player.release()
        }
    }
    LaunchedEffect(player, muted, playing) {
        // The second argument makes the player manage audio focus only when unmuted, so a muted
        // video does not take focus from other audio.
        player.setAudioAttributes(AudioAttributes.DEFAULT, !muted)
        player.volume = if (muted) 0f else 1f
        player.playWhenReady = playing
    }

    // The player surface fills the box; the player itself is attached in `update`
    // and detached again when the view is released.
    AndroidView(
        factory = { ctx ->
            (LayoutInflater.from(ctx).inflate(R.layout.feed_player, null) as PlayerView).apply {
                // No black shutter over the preview while the first frames load.
                setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                // Controls only when the caller asks for them.
                useController = showControls
                // Auto-show is tied to showControls, so the controller never pops up on its own
                // when controls are off.
                setControllerAutoShow(showControls)
            }
        },
        modifier = Modifier.fillMaxSize(),
        onReset = null,
        onRelease = { view -> view.player = null },
        update = { view ->
            view.player = player
            view.useController = showControls
            // Hidden after a failure; subtitles only once a text track is available.
            view.visibility = if (didFail.value) View.INVISIBLE else View.VISIBLE
            view.subtitleView?.visibility = if (showSubtitles.value) View.VISIBLE else View.GONE
        }
    )

    // Spinner over the tile until the player first reports it is ready.
    if (loading.value) {
        // Covers the tile until the first READY, and again after any playback error.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.semantics {
                    contentDescription = "Loading video"
                },
                color = Color.White
            )
        }
    }
}

/**
 * Tracks a feed player into three flags: started once playback or a first frame has happened,
 * ready once the poster may be hidden, and buffering. It also forwards isPlaying through
 * onPlayingChanged, which drives keep-screen-on. It must run inside a DisposableEffect keyed on
 * the same player.
 */
private fun DisposableEffectScope.createPlayerListenerEffect(
    player: ExoPlayer,
    onPlayingChanged: (Boolean) -> Unit,
    started: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    buffering: MutableState<Boolean>,
): DisposableEffectResult {
    // Resets the caller's playing flag before any event arrives, so a new player never inherits
    // keep-screen-on from the previous one.
    onPlayingChanged(false)
    val listener = object : Player.Listener {
        override fun onIsPlayingChanged(playing: Boolean) {
            // Once set, started never returns to false for this player.
            if (playing) started.value = true
            onPlayingChanged(playing)
        }
        override fun onRenderedFirstFrame() {
            started.value = true
            ready.value = true
        }
        override fun onPlayerError(error: PlaybackException) {
            buffering.value = false
        }
        // On a first load, BUFFERING before the start sets ready to false and the poster stays;
        // READY while not started leaves ready unchanged. When playback begins, started is set,
        // and the first rendered frame sets ready and hides the poster. Later rebuffering keeps
        // ready true because started is already set.
        override fun onPlaybackStateChanged(state: Int) {
            buffering.value = state == Player.STATE_BUFFERING
            if (state == Player.STATE_READY && started.value) {
                ready.value = true
            }
            if (state == Player.STATE_ENDED) {
                // ENDED also counts as ready, so the poster does not return over the last frame.
                ready.value = true
            }
            if (state == Player.STATE_BUFFERING && !started.value) {
                ready.value = false
            }
        }
    }
    player.addListener(listener)
    // Prepared here because storePlayer leaves the player unprepared; media loads even while play
    // is false.
    player.prepare()
    // Only the listener is removed here; the player itself is released by a separate effect in the
    // feed video player.
    return onDispose {
        player.removeListener(listener)
    }
}

/**
 * Runs from AndroidView's update, which reruns whenever the ready or keepScreenOn state it reads
 * changes.
 */
private fun bindPlayerView(
    view: PlayerView,
    player: ExoPlayer,
    active: Boolean,
    ready: MutableState<Boolean>,
    keepScreenOn: MutableState<Boolean>,
) {
    view.player = player
    // Hidden until the first frame is ready, unless this page is active.
    view.alpha = if (ready.value || active) 1f else 0f
    // The screen stays on only while this player reports that it is playing.
    view.keepScreenOn = keepScreenOn.value
}

@Composable
private fun ZevkWordmark() {
    Canvas(
        modifier = Modifier
            .size(width = 86.dp, height = 32.dp)
            .semantics { contentDescription = "Zevk" },
    ) {
        // The outline is built in a 360 by 130 unit space and scaled to the canvas afterwards;
        // each moveTo starts a separate stroke.
        val logoPath = Path().apply {
            moveTo(22f, 44f)
            cubicTo(44f, 20f, 104f, 14f, 142f, 26f)
            cubicTo(112f, 52f, 74f, 78f, 44f, 102f)
            cubicTo(86f, 88f, 128f, 86f, 170f, 98f)
            cubicTo(178f, 100f, 184f, 104f, 186f, 110f)
            moveTo(196f, 82f)
            cubicTo(216f, 76f, 232f, 72f, 234f, 62f)
            cubicTo(235f, 54f, 224f, 50f, 214f, 58f)
            cubicTo(202f, 68f, 202f, 92f, 220f, 98f)
            cubicTo(232f, 101f, 242f, 96f, 250f, 88f)
            moveTo(258f, 60f)
            cubicTo(262f, 78f, 268f, 92f, 277f, 99f)
            cubicTo(286f, 92f, 294f, 76f, 300f, 58f)
            moveTo(314f, 22f)
            cubicTo(312f, 52f, 310f, 80f, 312f, 100f)
            moveTo(344f, 60f)
            cubicTo(332f, 72f, 322f, 80f, 313f, 83f)
            cubicTo(323f, 86f, 333f, 94f, 342f, 104f)
        }
        // Example: at density 2 the canvas is 172 by 64 px, giving scaleX ≈ 0.478 and scaleY ≈
        // 0.492, so the shape is stretched slightly unevenly to fill it. The stroke width stays
        // 2.2dp because it is applied after the transform.
        val scaleX = size.width / 360f
        val scaleY = size.height / 130f
        logoPath.transform(Matrix().apply { scale(scaleX, scaleY) })
        drawPath(
            path = logoPath,
            color = Color.White,
            style = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

// A feed video: the poster shows until the first frame, and the video plays only while play is set.
@Composable
private fun ZevkVideoPlayer(
    videoUrl: String,
    posterUrl: String?,
    play: Boolean,
    description: String,
    muted: Boolean,
    animationsEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The video comes from the store, so the store's cookies for its origin go with it.
    val server = remember(videoUrl) { validatedServer(URI(videoUrl).resolve("/").toString(), true).orEmpty() }
    // A new URL builds a new player, and the four flags below are keyed on the player, so each new
    // video starts with all of them false.
    val player = remember(videoUrl, context) { storePlayer(context, videoUrl, server) }
    val started = remember(player) { mutableStateOf(false) }
    val ready = remember(player) { mutableStateOf(false) }
    val buffering = remember(player) { mutableStateOf(false) }
    val keepScreenOn = remember(player) { mutableStateOf(false) }
    // Released after the listener below is removed, since effects are disposed in reverse order.
    DisposableEffect(player) { onDispose { player.release() } }
    DisposableEffect(player) { createPlayerListenerEffect(player, { keepScreenOn.value = it }, started, ready, buffering) }
    // The second argument makes the player manage audio focus only when unmuted; playWhenReady
    // starts or pauses playback as the page gains or loses play.
    LaunchedEffect(player, muted, play) {
        player.setAudioAttributes(AudioAttributes.DEFAULT, !muted)
        player.volume = if (muted) 0f else 1f
        player.playWhenReady = play
    }
    // The description sits on the Box because the poster image has no content description of its
    // own.
    Box(modifier.semantics { contentDescription = description }) {
        AndroidView(
            factory = { ctx ->
                (LayoutInflater.from(ctx).inflate(R.layout.feed_player, null) as PlayerView).apply {
                    useController = false
                    setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { view -> view.player = null },
            update = { view -> bindPlayerView(view, player, play, ready, keepScreenOn) },
        )
        // The poster covers the video until ready and is cropped to fill the tile.
        if (!ready.value) AsyncImage(posterUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Shown only on the playing tile while it buffers, and never when system animations are
        // off.
        if (animationsEnabled && play && buffering.value) CircularProgressIndicator(Modifier.align(Alignment.Center), Color.White)
    }
}

// Extends the feed each time a page settles, and keeps the pager on its entry when the head of the
// feed is dropped.
private class VideoFeedPageCollector(
    private val session: FeedSession,
    private val pager: PagerState,
    private val entries: MutableState<List<FeedEntry>>,
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        val (page, scrolling) = value
        // Pairs taken mid-scroll are ignored, so the session is extended only for a page the user
        // has settled on.
        if (scrolling) return
        // entries is reassigned before the scroll so the pager already sees the shorter list:
        // settled on page 12 with 5 entries dropped, the same entry now sits at 7, and
        // scrollToPage(7) keeps it on screen.
        val dropped = session.extend(page)
        entries.value = session.entries
        if (dropped > 0) pager.scrollToPage(page - dropped)
    }
}

// Seller with Follow, the title that opens the product, the price, and the shopping buttons.
@Composable
private fun VideoFeedSellerPanel(
    product: Product,
    colorCode: String,
    entry: FeedEntry,
    following: Set<String>,
    followingBusy: Set<String>,
    viewer: String?,
    cartQuantity: Int,
    cartBusy: Boolean,
    cart: List<CartRow>,
    server: String,
    open: (Product, String) -> Unit,
    addToCart: (Product, String) -> Unit,
    removeFromCart: (Product, String) -> Unit,
    showCart: () -> Unit,
    share: (Product, String) -> Unit,
    follow: (Product, String) -> Unit,
    modifier: Modifier,
) {
    val options = product.purchaseOptions(colorCode)
    // Counts as in the cart only when a row's product matches and its variant is one of this
    // colour's option skus; a row holding another colour's sku does not count.
    val inCart = cart.any { row -> row.productID == product.id && options.any { it.sku == row.variant } }
    val edge = Color.White.copy(alpha = 0.65f)
    Column(modifier.padding(start = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (product.seller.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(product.seller, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val followed = product.sellerId in following
                // Follow state and the busy flag are looked up by sellerId, so every product from
                // one seller shows the same state.
                FeedCommerce(if (followed) "Following" else "Follow", "${if (followed) "Unfollow" else "Follow"} ${product.seller}", edge, product.canFollow && product.sellerId !in followingBusy) { follow(product, colorCode) }
            }
        }
        Text(product.title, Modifier.clickable { open(product, colorCode) }, color = Color.White, fontSize = 20.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(product.price(product.media(colorCode)), color = Color.White, fontSize = 15.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Buy is offered when any option of this colour has stock above zero; otherwise the
            // button reads "Sold out" and is disabled, and it is also disabled while cartBusy is
            // set.
            val available = options.any { it.stock > 0 }
            FeedCommerce(if (available) "Buy" else "Sold out", "Buy ${product.title}", Accent, available && !cartBusy) { addToCart(product, colorCode) }
            // The −1 button appears only when this colour already has a row in the cart, and it is
            // disabled while the cart is busy.
            if (inCart) FeedCommerce("−1", "Remove one ${product.title}", edge, !cartBusy) { removeFromCart(product, colorCode) }
            // The basket button is always enabled and shows the total quantity passed in, not just
            // this product's.
            FeedCommerce("Basket $cartQuantity", "Basket, $cartQuantity items", edge) { showCart() }
            FeedCircleControl("Share ${product.title}", Icons.Outlined.Share) { share(product, colorCode) }
        }
    }
}
