package ai.evvivio.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

private fun DisposableEffectScope.createPlayerListenerEffect(
    player: ExoPlayer,
    onPlayingChanged: (Boolean) -> Unit,
    started: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    buffering: MutableState<Boolean>,
): DisposableEffectResult {
    // Reports "not playing" before the listener exists, so the caller starts from false even if no
    // event ever fires.
    onPlayingChanged(false)
    val listener = object : Player.Listener {
        override fun onIsPlayingChanged(playing: Boolean) {
            if (playing) started.value = true
            onPlayingChanged(playing)
        }
        override fun onRenderedFirstFrame() {
            started.value = true
            ready.value = true
        }
        override fun onPlayerError(error: PlaybackException) {
            // Clears buffering on error; ready is left as it was.
            buffering.value = false
        }
        override fun onPlaybackStateChanged(state: Int) {
            buffering.value = state == Player.STATE_BUFFERING
            if (state == Player.STATE_READY && started.value) {
                ready.value = true
            }
            // An ended stream counts as ready so the view stays visible on its last frame.
            if (state == Player.STATE_ENDED) {
                ready.value = true
            }
            // A rebuffer after the first frame keeps the view shown; only buffering before
            // playback has started hides it again.
            if (state == Player.STATE_BUFFERING && !started.value) {
                ready.value = false
            }
        }
    }
    // The listener is attached before prepare() so the first state changes are not missed.
    player.addListener(listener)
    player.prepare()
    return onDispose {
        // Only the listener is detached here; the player is not released.
        player.removeListener(listener)
    }
}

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
    view.keepScreenOn = keepScreenOn.value
}

@Composable
private fun ZevkWordmark() {
    Canvas(
        modifier = Modifier
            .size(width = 86.dp, height = 32.dp)
            .semantics { contentDescription = "Zevk" },
    ) {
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
        // Path points are in a 360x130 design space; at 86x32 px, X scales by 0.239 and Y by
        // 0.246. The stroke width is not scaled.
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
