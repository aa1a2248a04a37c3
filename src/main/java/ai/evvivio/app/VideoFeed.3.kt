package ai.evvivio.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Clears the busy flag, bumps the counter and stores the new follow state.
private fun afterFollowTap(value: Boolean, followBusy: MutableState<Boolean>, shares: MutableState<Int>, following: MutableState<Boolean>) {
    followBusy.value = false
    shares.value += 1
    following.value = value
}

// Seller, follow, mute, save and share controls followed by the price.
@Composable
private fun FeedMetadata(product: Product, media: ProductMedia, slug: String, isActive: Boolean, saved: Boolean, muted: Boolean, following: Boolean, followBusy: Boolean, toggleMute: () -> Unit, toggleSaved: () -> Unit, share: (String) -> Unit, follow: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.fillMaxWidth()) {
        if (product.seller.isNotBlank()) {
            Text(product.seller, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // Keyed on slug and follow, so the button keeps the same click lambda across
            // recompositions and gets a new one only when either changes.
            val followAction = remember(slug, follow) { { follow(slug) } }
            // The 0.5 alpha below uses the same condition as enabled, so the label dims exactly
            // when taps are ignored, including while a follow request is busy.
            TextButton(onClick = followAction, enabled = product.canFollow && !followBusy, contentPadding = PaddingValues(0.dp), content = {
                Text(if (following) "Following" else "Follow", color = Color.White.copy(alpha = if (product.canFollow && !followBusy) 1f else 0.5f), fontSize = 10.sp, modifier = Modifier.border(1.dp, Color.White.copy(alpha = 0.65f), CircleShape).padding(horizontal = 8.dp, vertical = 4.dp))
            })
        }
        // Only the active item with a video gets a mute control.
        if (isActive && media.videoUrl != null) {
            FeedCircleControl(label = if (muted) "Unmute video" else "Mute video", icon = if (muted) ZevkIcons.volumeOff else ZevkIcons.volumeUp, onClick = toggleMute)
        }
        FeedCircleControl(label = if (saved) "Unsave product" else "Save product", icon = if (saved) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder, onClick = toggleSaved)
        FeedCircleControl(label = "Share ${product.title}", icon = Icons.Outlined.Share, onClick = remember(slug, share) { { share(slug) } })
        // The seller name normally takes the spare width. Without a seller, this empty weighted
        // box takes it instead, so the price stays pushed to the right edge.
        if (product.seller.isBlank()) {
            Box(Modifier.weight(1f))
        }
        Text(product.price(media), color = Color.White, fontSize = 17.sp, maxLines = 1)
    }
}
