/*
 * Fixed set of app destinations, each pairing a display label with an icon; Home, Basket and
 * Orders take theirs from ZevkIcons, while Search and Account use Material outlined icons.
 */
package ai.evvivio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Search
import androidx.compose.ui.graphics.vector.ImageVector

enum class Destination(val label: String, val icon: ImageVector) {
    Home("Home", ZevkIcons.playCircle),
    Search("Search", Icons.Outlined.Search),
    Basket("Basket", ZevkIcons.shoppingBag),
    Orders("Orders", ZevkIcons.shipping),
    Account("Account", Icons.Outlined.AccountCircle)
}
