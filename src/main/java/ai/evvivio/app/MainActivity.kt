/*
 * Hosts the Compose app and hands it three platform callbacks: opening links in another app,
 * sharing a product through the system chooser, and switching the system bar style for the feed.
 * The catalog model comes from viewModels(), so it survives configuration changes such as
 * rotation.
 */
package ai.evvivio.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {
    private val model: CatalogViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MaterialTheme(colorScheme = ZevkColors) {
                ZevkApp(
                    model = model,
                    openExternal = ::openExternal,
                    share = ::shareProduct,
                    setFeedBars = { dark ->
                        val style = if (dark) {
                            SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                        } else {
                            SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
                        }
                        enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
                    },
                )
            }
        }
    }

    private fun openExternal(url: String) {
        // A scheme-less or relative string has no https scheme either, so it returns silently with
        // no toast.
        if (Uri.parse(url).scheme != "https") return // only https links are opened
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "Install a browser to open this page.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun shareProduct(product: Product, selectedColor: String) {
        // A product without a website cannot be shared, and no intent is built.
        val website = product.website ?: return
        // Example: title "Lamp" with a colour labelled "Red" gives "Lamp · Red"; when color(...)
        // returns null, only "Lamp" remains.
        val title = listOf(product.title, product.color(selectedColor)?.label)
            .filterNotNull()
            .joinToString(" · ")
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "$title\n$website")
        }
        startActivity(Intent.createChooser(intent, "Share product"))
    }
}
