package ai.evvivio.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private data class FeedPlayback(
    val video: VideoItem,
    val stream: String? = null,
    val error: String? = null
)

@Composable
private fun FeedCircleControl(label: String, icon: ImageVector, action: () -> Unit) {
    /**
     * The 38×48 dp tap area is larger than the 29 dp ring drawn inside it.
     */
    IconButton(onClick = action, modifier = Modifier.size(38.dp, 48.dp)) {
        Box(Modifier.size(29.dp).border(1.3.dp, Color.White.copy(.6f), CircleShape), contentAlignment = Alignment.Center) {
            Icon(icon, label, Modifier.size(16.dp), Color.White)
        }
    }
}

@Composable
private fun FeedCommerce(label: String, description: String, border: Color, enabled: Boolean = true, action: () -> Unit) {
    TextButton(onClick = action, modifier = Modifier.semantics { contentDescription = description }, enabled = enabled) {
        // Disabled buttons are drawn at half opacity.
        Box(Modifier.size(68.dp, 34.dp).alpha(if (enabled) 1f else .5f).border(1.3.dp, border, RoundedCornerShape(11.dp)), contentAlignment = Alignment.Center) {
            Text(label, color = Color.White, fontSize = 11.sp, maxLines = 1)
        }
    }
}

/**
 * Yields an empty string, not null, when there is no linked path, so callers must check for empty.
 */
private fun VideoItem.socialBuyUrl(): String = linkedPathOrNull()?.api() ?: ""

private fun VideoItem.commerceAllowed(state: SessionState): Boolean {
    // Ids starting with "pulse-" or "finglas-" never allow commerce, whatever the session state;
    // any other id needs an authenticated session.
    if (id.startsWith("pulse-") || id.startsWith("finglas-")) return false
    return state !is SessionState.NotAuthenticated
}
