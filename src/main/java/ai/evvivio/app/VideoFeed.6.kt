package ai.evvivio.app

import android.view.LayoutInflater
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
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

// Video feed player
// -----------------------------------------------------------------------------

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
    val didFail = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val showAsyncSubtitle = remember { mutableStateOf(false) }
    // Rebuilt whenever the URL, context or server changes; the DisposableEffect below is keyed on
    // this instance, so the old player is released before the new one is used.
    val player = remember(url, context, server) {
        // Redirects are not followed, so the Cookie header set below only goes with requests to
        // the URL as given; a 3xx response does not reach another location.
        val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        val dataSourceFactory = OkHttpDataSource.Factory(client)
        // With no stored cookie, requests go out without a Cookie header.
        storeCookies(url, server)?.let {
            dataSourceFactory.setDefaultRequestProperties(mapOf("Cookie" to it))
        }
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build().apply {
                setMediaItem(MediaItem.fromUri(url))
                repeatMode = Player.REPEAT_MODE_ONE
            }
    }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                val asyncEnabled = player.currentTracks.isTypeSupported(C.TRACK_TYPE_TEXT, true)
                android.util.Log.d(
                    "VideoFeed",
                    "preview size ${videoSize.width}x${videoSize.height}; asyncTrack=$asyncEnabled"
                )
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    // Reaching READY clears an earlier failure, so the view becomes visible again.
                    didFail.value = false
                    loading.value = false
                    val asyncEnabled = player.currentTracks.isTypeSupported(C.TRACK_TYPE_TEXT, true)
                    showAsyncSubtitle.value = asyncEnabled
                    android.util.Log.d("VideoFeed", "preview ready; asyncTrack=$asyncEnabled")
                }
                // Any other state, such as IDLE or ENDED, counts as a failure and is reported to
                // the caller.
                if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) return
                didFail.value = true
                failure(true)
            }
            override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                loading.value = true
                showAsyncSubtitle.value = false
                didFail.value = true
                failure(true)
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            // A tile that already reported a failure keeps it; only a tile that never failed
            // reports false as it leaves.
            if (!didFail.value) failure(false)
            // The listener is removed first, so no callback writes state during or after release.
            player.release()
        }
    }
    LaunchedEffect(player, muted, playing) {
        // The second argument lets a muted preview play without taking audio focus from other
        // apps.
        player.setAudioAttributes(AudioAttributes.DEFAULT, !muted)
        player.volume = if (muted) 0f else 1f
        // Re-run whenever muted or playing changes, so the same player pauses and resumes in place
        // without being rebuilt.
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
            view.subtitleView?.visibility = if (showAsyncSubtitle.value) View.VISIBLE else View.GONE
        }
    )

    // Spinner over the tile until the player first reports it is ready.
    if (loading.value) {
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
