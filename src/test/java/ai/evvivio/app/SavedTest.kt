/*
 * Drives the Saved screen through the UI. It starts empty, saves two products from Search, and
 * expects Saved to list exactly those. It then unsaves each one until the empty message comes
 * back.
 */
package ai.evvivio.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h2400dp")
class SavedTest : StoreAppTest() {
    @Test
    fun savedShowsOnlySavedProducts() {
        compose.connectTo(store.url, then = "Saved")
        compose.waitForText("Nothing saved yet.")
        compose.tap("Back")
        compose.click("Search")
        compose.tap("Save Ceramic Mug")
        compose.tap("Save Trail Socks")
        compose.click("Account")
        compose.click("Saved")
        compose.waitForText("Trail Socks")
        // shownTitles reports titles in storeTitles order, so the expected list follows catalog
        // order rather than the order the items were saved.
        assertEquals(listOf("Ceramic Mug", "Trail Socks"), compose.shownTitles())
        compose.tap("Unsave Ceramic Mug")
        assertEquals(listOf("Trail Socks"), compose.shownTitles())
        compose.tap("Unsave Trail Socks")
        compose.waitForText("Nothing saved yet.")
    }
}
