/*
 * Shared feed helpers, then video feed tests. described matches a content description by prefix,
 * waitFor polls up to 15 s, and pageTitle reads the one composed "Buy " description. swipeTo
 * swipes up until one of the wanted titles shows. The tests check endless paging through the video
 * products, the page controls, the share intent and the empty state when no product has video.
 */
package ai.evvivio.app

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties.ContentDescription
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Matches when any of the node's description entries starts with the prefix.
 */
fun described(prefix: String) = SemanticsMatcher("description $prefix…") { n -> n.config.getOrNull(ContentDescription).orEmpty().any { it.startsWith(prefix) } }

fun ComposeTestRule.waitFor(matcher: SemanticsMatcher) = waitUntil(15_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/** The product title of the feed page on screen (only that page is composed). */
fun ComposeTestRule.pageTitle(): String {
    waitFor(described("Buy "))
    // single() fails if more than one feed page carries a "Buy " description.
    return onAllNodes(described("Buy ")).fetchSemanticsNodes().single().config[ContentDescription][0].removePrefix("Buy ")
}

fun ComposeTestRule.swipeTo(vararg titles: String): String {
    // Returns as soon as the shown title is wanted, and gives up with an error after 30 swipes.
    repeat(30) { pageTitle().let { if (it in titles) return it }; onRoot().performTouchInput { swipeUp() } }
    error("no page of ${titles.toList()}")
}

@RunWith(AndroidJUnit4::class)
class FeedTest : StoreAppTest() {
    @Test
    fun feedPagesThroughEveryVideoProductWithoutEnd() {
        compose.connectTo(store.url)
        listOf("Basket 0", "€").forEach { compose.waitForText(it, substring = true) }
        listOf("Buy ", "Share ", "Mute video", "Save", "Details").forEach { compose.waitFor(described(it)) }
        // Reads 18 pages, swiping before every one but the first. Each run of six must be exactly
        // the six video products, so every pass shows each once.
        val titles = List(18) { if (it > 0) compose.onRoot().performTouchInput { swipeUp() }; compose.pageTitle() }
        val video = setOf("Canvas Tote", "Linen Shirt", "Merino Jumper", "Beeswax Candle", "Leather Wallet", "Trail Socks")
        titles.chunked(6).forEach { assertEquals(video, it.toSet()) }
    }

    @Test
    fun feedControlsMuteSaveDetailsBuyAndBasket() {
        val preferences = compose.activity.getSharedPreferences("zevk-buyer", 0)
        // Stored before connecting so the feed starts muted and shows "Unmute video".
        preferences.edit().putBoolean("feed-muted", true).commit()
        compose.connectTo(store.url)
        compose.clickOn(hasContentDescription("Unmute video"))
        compose.waitFor(described("Mute video"))
        // Unmuting is written back to the same preference.
        assertEquals(false, preferences.getBoolean("feed-muted", true))
        compose.clickOn(hasContentDescription("Save"))
        compose.waitFor(described("Saved"))
        compose.clickOn(hasContentDescription("Details"))
        compose.waitForText("Product details")
        compose.clickOn(hasContentDescription("Back"))
        compose.clickOn(hasContentDescription("Search"))
        compose.waitForText("Search products and categories")
        compose.clickOn(hasContentDescription("Back"))
        compose.swipeTo("Canvas Tote")
        compose.clickOn(hasContentDescription("Buy Canvas Tote"))
        // Buying the tote raises the basket count to 1 directly. The shirt or jumper below brings
        // up the options sheet with "View basket" instead.
        compose.click("Basket 1")
        compose.waitForText("Checkout")
        compose.clickOn(hasContentDescription("Close sheet"))
        compose.clickOn(described("Buy " + compose.swipeTo("Linen Shirt", "Merino Jumper")))
        compose.waitForText("View basket")
    }

    @Test
    fun shareSendsTitleColourAndLink() {
        compose.connectTo(store.url)
        val colours = mapOf("Canvas Tote" to " · Olive", "Linen Shirt" to " · White")
        for (wanted in listOf(colours.keys, setOf("Merino Jumper", "Beeswax Candle"))) {
            val title = compose.swipeTo(*wanted.toTypedArray())
            compose.clickOn(hasContentDescription("Share $title"))
            // Share starts a chooser whose EXTRA_INTENT is an ACTION_SEND intent.
            val chooser = shadowOf(compose.activity).nextStartedActivity
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to send.action)
            // The link is the product path from the lowercased title with spaces as dashes. Only
            // tote and shirt add a colour after " · ".
            val link = "${store.url}/product/${title.lowercase().replace(' ', '-')}"
            assertEquals("$title${colours[title].orEmpty()}\n$link", send.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun catalogWithoutVideoShowsTheEmptyState() {
        // A single product with no media gives no video pages, so the empty state appears. Its
        // callbacks record which buttons were tapped, and in what order.
        val products = Catalog.decode("""{"success":true,"products":[{"id":"1","slug":"mug","title":"Mug","currency":"EUR","priceMinor":100,"stock":1}]}""")
        var tapped = ""
        compose.runOnUiThread {
            compose.activity.setContent { VideoFeed(products, emptySet(), {}, { _, _ -> }, { tapped += "browse " }, { tapped += "account" }, { _, _ -> }, {}, { _, _ -> }, { _, _ -> }) }
        }
        compose.click("Browse")
        compose.click("Orders and account")
        assertEquals("browse account", tapped)
    }
}
