/*
 * Checks the product page for Linen Shirt: details text, colour selection changing price and
 * options, a video that fails to load and to retry, save toggling, and a Buy sheet that follows
 * the chosen colour.
 */
package ai.evvivio.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h2400dp")
class ProductDetailTest : StoreAppTest() {
    /**
     * Uses the text itself as the failure message.
     */
    private fun absent(text: String) = assertTrue(text, compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty())

    @Test
    fun productPageShowsDetailsColoursVideoSaveAndBuy() {
        compose.connectTo(store.url, then = "Search")
        compose.click("Linen Shirt")
        compose.waitForText("Product details")
        listOf(
            "North Loom", "€59.00", "★ 4.3 · 18 reviews", "Washed linen shirt with a relaxed fit.",
            "Shipping: Ships in 2-3 working days.", "Returns: Free returns within 30 days.",
        ).forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNode(hasText("White") and hasText("Selected")).assertExists()
        // The store's video fails to load here, and Retry fails again, each within 30 s.
        compose.waitForText("This video couldn’t load", timeout = 30_000)
        compose.click("Retry")
        compose.waitForText("This video couldn’t load", timeout = 30_000)
        // Navy shows €62.00 instead of €59.00, and its sheet offers M and L with L enabled. No S
        // and no sold-out size appear, unlike white.
        compose.click("Navy")
        compose.onNode(hasText("Navy") and hasText("Selected")).assertExists()
        compose.onNodeWithText("€62.00").assertExists()
        absent("€59.00")
        // Save switches to Saved, and tapping again switches back.
        compose.click("Save")
        compose.click("Saved")
        compose.waitForText("Save")
        compose.click("Buy")
        compose.waitForText("View basket")
        listOf("M", "L").forEach { compose.onNodeWithText(it).assertExists() }
        absent("S")
        absent("Sold out")
        compose.onNodeWithContentDescription("Add one L").assertIsEnabled()
    }
}
