/*
 * Checks that the Search grid narrows by free text and by category, and that both filters survive
 * a trip to another tab. It also checks the save toggle and opening a product. The tall screen
 * lets shownTitles see every card without scrolling.
 */
package ai.evvivio.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Every catalog title, in the order the grid lists them; assertions compare against ordered slices
 * of this list.
 */
val storeTitles = listOf("Canvas Tote", "Linen Shirt", "Merino Jumper", "Ceramic Mug", "Beeswax Candle", "Leather Wallet", "Trail Socks")

/**
 * Returns each known title that at least one semantics node shows as exact text. Titles outside
 * storeTitles are never reported, and a title shown twice counts once.
 */
fun ComposeTestRule.shownTitles() = storeTitles.filter { onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }


// A tall screen, so the whole grid is laid out without scrolling.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h2400dp")
class SearchTest : StoreAppTest() {
    @Test
    fun searchAndCategoriesNarrowTheGridKeepTheirStateSaveAndOpen() {
        compose.connectTo(store.url, then = "Search")
        compose.waitForText("Trail Socks")
        assertEquals(storeTitles, compose.shownTitles())
        val field = compose.onNode(hasSetTextAction())
        // "LINEN" still matches "Linen Shirt", so the text filter ignores case.
        field.performTextReplacement("LINEN")
        assertEquals(listOf("Linen Shirt"), compose.shownTitles())
        field.performTextReplacement("")
        compose.click("Accessories")
        assertEquals(listOf("Leather Wallet", "Trail Socks"), compose.shownTitles())
        field.performTextReplacement("sock")
        assertEquals(listOf("Trail Socks"), compose.shownTitles())
        compose.click("Account")
        compose.click("Search")
        // The query text is still in the field after switching tabs, and the Accessories category
        // still narrows the results along with it.
        compose.waitForText("sock")
        assertEquals(listOf("Trail Socks"), compose.shownTitles())
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        assertEquals(listOf("Leather Wallet", "Trail Socks"), compose.shownTitles())
        compose.click("All")
        assertEquals(storeTitles, compose.shownTitles())
        compose.tap("Save Ceramic Mug")
        compose.tap("Unsave Ceramic Mug")
        compose.tap("Save Ceramic Mug")
        compose.click("Ceramic Mug")
        compose.waitForText("Product details")
        compose.waitForText("Hand-glazed stoneware")
    }
}
