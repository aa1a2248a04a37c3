/*
 * Builds a fixed set of single-path vector icons, each created on first read through a lazy
 * delegate that passes a name and a path string to the private icon helper. The helper parses the
 * path, fills it with solid black and uses a 24 by 24 viewport, so every path must use coordinates
 * in that 0 to 24 space. Once built, each ImageVector is cached and reused on every later read.
 */
package ai.evvivio.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

object ZevkIcons {
    /**
     * Parsing runs only on the first read, and Kotlin's default lazy mode is synchronized, so
     * concurrent first reads still create one instance.
     */
    val shipping: ImageVector by lazy {
        icon(
            name = "Shipping",
            data = "M20 8h-3V4H3c-1.1 0-2 .9-2 2v11h2c0 1.66 1.34 3 3 3s3-1.34 3-3h6c0 1.66 " +
                "1.34 3 3 3s3-1.34 3-3h2v-5l-3-4zm-.5 1.5l1.96 2.5H17V9.5h2.5zM6 18c-.55 0-1-.45-1-1" +
                "s.45-1 1-1 1 .45 1 1-.45 1-1 1zm2.22-3c-.55-.61-1.33-1-2.22-1s-1.67.39-2.22 1H3V6h" +
                "12v9H8.22zM18 18c-.55 0-1-.45-1-1s.45-1 1-1 1 .45 1 1-.45 1-1 1z",
        )
    }

    val playCircle: ImageVector by lazy {
        icon(
            name = "PlayCircle",
            data = "M10 16.5l6-4.5-6-4.5zM12 2C6.48 2 2 6.48 2 12s4.48 10 10 10 10-4.48 10-10S1" +
                "7.52 2 12 2zm0 18c-4.41 0-8-3.59-8-8s3.59-8 8-8 8 3.59 8 8-3.59 8-8 8z",
        )
    }

    val shoppingBag: ImageVector by lazy {
        icon(
            name = "ShoppingBag",
            data = "M18 6h-2c0-2.21-1.79-4-4-4S8 3.79 8 6H6c-1.1 0-2 .9-2 2v12c0 1.1.9 2 2 2h12c1" +
                ".1 0 2-.9 2-2V8c0-1.1-.9-2-2-2zm-6-2c1.1 0 2 .9 2 2h-4c0-1.1.9-2 2-2zm6 16H6V8h2v2" +
                "c0 .55.45 1 1 1s1-.45 1-1V8h4v2c0 .55.45 1 1 1s1-.45 1-1V8h2v12z",
        )
    }

    val remove: ImageVector by lazy {
        icon(
            name = "Remove",
            data = "M19 13H5v-2h14v2z",
        )
    }

    val volumeUp: ImageVector by lazy {
        icon(
            name = "VolumeUp",
            data = "M3 9v6h4l5 5V4L7 9H3zm7-.17v6.34L7.83 13H5v-2h2.83L10 8.83zM16.5 12c0-1.77-1" +
                ".02-3.29-2.5-4.03v8.05c1.48-.73 2.5-2.25 2.5-4.02zM14 3.23v2.06c2.89.86 5 3.54 5 6" +
                ".71s-2.11 5.85-5 6.71v2.06c4.01-.91 7-4.49 7-8.77 0-4.28-2.99-7.86-7-8.77z",
        )
    }

    val volumeOff: ImageVector by lazy {
        icon(
            name = "VolumeOff",
            data = "M4.34 2.93L2.93 4.34 7.29 8.7 7 9H3v6h4l5 5v-6.59l4.18 4.18c-.65.49-1.38.88-" +
                "2.18 1.11v2.06c1.34-.3 2.57-.92 3.61-1.75l2.05 2.05 1.41-1.41L4.34 2.93zM10 15.17L" +
                "7.83 13H5v-2h2.83l.88-.88L10 11.41v3.76zM19 12c0 .82-.15 1.61-.41 2.34l1.53 1.53c.5" +
                "6-1.17.88-2.48.88-3.87 0-4.28-2.99-7.86-7-8.77v2.06c2.89.86 5 3.54 5 6.71zm-7-8l-1." +
                "88 1.88L12 7.76zm4.5 8c0-1.77-1.02-3.29-2.5-4.03v1.79l2.48 2.48c.01-.08.02-.16.02-." +
                "24z",
        )
    }

    /**
     * The viewport and the default size are both 24, so at default size one path unit is one dp;
     * for example, a coordinate of 12 falls at the icon's center.
     */
    private fun icon(name: String, data: String): ImageVector {
        val size = 24.0f
        return ImageVector.Builder(
            name = name,
            defaultWidth = size.dp,
            defaultHeight = size.dp,
            viewportWidth = size,
            viewportHeight = size,
        ).addPath(
            pathData = PathParser().parsePathString(data).toNodes(),
            fill = SolidColor(Color.Black),
        ).build()
    }
}
