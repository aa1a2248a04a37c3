package ai.evvivio.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect

@Composable fun ColorChoices(
  colors: List<ProductColor>,
  selected: String?,
  onSelect: (String?) -> Unit,
) {
  // Nothing to choose with fewer than two colours.
  if (colors.size < 2) return

  LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Labels double as item keys and selection values, so they must be unique; LazyRow rejects
    // duplicate keys.
    items(colors, key = { it.label }) { color ->
      val active = selected == color.label

      Surface(
        shape = RoundedCornerShape(14.dp),
        color = if (active) SigalWarn else Color.Black.copy(alpha = 0.45f),
        border = BorderStroke(1.dp, if (active) Color.White.copy(alpha = 0.70f) else Color.White.copy(alpha = 0.12f)),
        onClick = { onSelect(if (active) null else color.label) },
        modifier = Modifier.size(width = 68.dp, height = 54.dp),
      ) {
        Column(
          modifier = Modifier.padding(6.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
          verticalArrangement = Arrangement.Center,
        ) {
          Box(
            Modifier.size(18.dp).clip(CircleShape).background(color.color()).border(1.dp, Color.White.copy(alpha = 0.72f), CircleShape),
          )
          Text(color.label, color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
          // Only colours with a reservePrice get the extra caption while unselected.
          if (active || color.reservePrice != null) Text(if (active) "Selected" else "8als", color = Color.White.copy(alpha = 0.78f), fontSize = 8.sp)
        }
      }
    }
  }
}

// Single-product video preview with an error message and a retry button.
@Composable fun ProductVideoPreview(
  url: String,
  server: String,
) {
  var shouldPlay by remember { mutableStateOf(false) }
  // Reset whenever url or server changes, so an error from the previous video never carries over.
  var failed by remember(url, server) { mutableStateOf(false) }
  var attempt by remember(url, server) { mutableStateOf(0) }

  // Plays while the screen is resumed; stops on pause or disposal.
  LifecycleResumeEffect(url, server) {
    shouldPlay = true
    onPauseOrDispose { shouldPlay = false }
  }

  Box(Modifier.fillMaxSize().background(Color.Black)) {
    // The player leaves composition whenever the screen pauses, releasing it until resume.
    if (shouldPlay) {
      // Changing attempt throws away the old player and builds a fresh one, so Retry restarts
      // playback instead of reusing the failed instance.
      androidx.compose.runtime.key(url, server, attempt) {
        // The callback's value becomes failed, which shows the retry overlay.
        FeedPlayer(
          playbackUrl = url,
          fallbackUrl = server,
          isCurrent = false,
          isNearby = false,
          isForeground = true,
        ) { failed = it }
      }
    }
    // Drawn after the player in the Box, so the overlay sits on top of it.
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
