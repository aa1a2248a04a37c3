package ai.evvivio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Top-level values are created once, so every use shares the same lambda instance. The receiver
 * limits this block to lazy grid item content.
 */
internal val taglineItem: @Composable LazyGridItemScope.() -> Unit = {
      Column(
        Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(24.dp))
          .background(Paper)
          .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        Text("A LITTLE DISCOVERY. A LOT OF JOY.", color = Accent, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        // The explicit line break always splits the headline into two lines. A 43sp line height on
        // 39sp text leaves 4sp of leading.
        Text(
          "Find your\nnext favourite.",
          color = Ink,
          fontSize = 39.sp,
          lineHeight = 43.sp,
          fontFamily = FontFamily.Serif,
        )
        Text("Thoughtful finds. Products in motion. All in one place.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
      }
    }

internal val searchPlaceholder: @Composable () -> Unit = @Composable { Text("Search products and categories") }

/**
 * A null content description means accessibility services do not announce the icon.
 */
internal val searchIcon: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.Search, null) }

internal val loadingItem: @Composable LazyGridItemScope.() -> Unit = @Composable { LoadingState("Finding your next favourite…") }

internal val checkoutLabel: @Composable RowScope.() -> Unit = @Composable { Text("Checkout") }

internal val serverAddressLabel: @Composable () -> Unit = @Composable { Text("Server address") }

internal val connectLabel: @Composable RowScope.() -> Unit = @Composable { Text("Connect to server") }

internal val aboutInfo: @Composable () -> Unit = @Composable {
      Text("Storefront for Android", modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
      // There is no top padding here, so the 12dp bottom padding of the line above is the only gap
      // between them.
      Text("Version 1.0.2", modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 14.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }

internal val accountItem: @Composable LazyItemScope.() -> Unit = @Composable { AccountSection("", aboutInfo) }

internal val unlockLabel: @Composable RowScope.() -> Unit = @Composable { Text("Unlock preview") }

internal val tryAgainLabel: @Composable RowScope.() -> Unit = @Composable { Text("Try again") }

/**
 * Every server change is accepted and every callback does nothing, so the preview never leaves
 * its screen.
 */
internal val accountScreenPreview: @Composable () -> Unit = @Composable {
      AccountScreen(
        server = "https://storefront.example",
        onServerChange = { true },
        onOpenSaved = {},
        onOpenWeb = { _, _ -> },
      )
    }
