/*
 * Covers the options sheet and basket for the white Linen Shirt. Adding is capped by stock and
 * sold-out sizes are disabled. Removing the last unit drops its row, and the guest cart in
 * preferences survives closing and relaunching the activity. openShirtOptions is shared with
 * CheckoutTest.
 */
package ai.evvivio.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Search → Linen Shirt → Buy: the options sheet in white (S stock 2, M stock 5, L sold out). */
fun ComposeTestRule.openShirtOptions(url: String) {
    connectTo(url, "Search")
    click("Linen Shirt")
    waitForText("Buy")
    // Scrolls first because Buy may be off screen on the product page.
    onNodeWithText("Buy").performScrollTo().performClick()
    waitForText("Sold out")
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class OptionsBasketTest : StoreAppTest() {
    @Test
    fun optionsFillTheBasketAndTheGuestCartOutlivesTheApp() {
        compose.openShirtOptions(store.url)
        compose.onNodeWithContentDescription("Add one L").assertIsNotEnabled()
        // S stock is 2, so the second S disables its add button.
        listOf("S", "M", "S").forEach { compose.tap("Add one $it") }
        compose.onNodeWithContentDescription("Add one S").assertIsNotEnabled()
        compose.click("View basket")
        compose.waitForText("White / M")
        compose.onNodeWithText("White / S").assertExists()
        // Two S at €59.00 each gives €118.00, which stays after M is removed.
        compose.onNodeWithText("€118.00").assertExists()
        compose.tap("Remove one Linen Shirt, White / M")
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("White / M")).fetchSemanticsNodes().isEmpty() }

        // A second launch of the app on the same server finds the guest cart in its preferences.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.connectTo(store.url, "Basket")
            compose.waitForText("White / S")
            compose.onNodeWithText("€118.00").assertExists()
            compose.onNodeWithText("White / M").assertDoesNotExist()
        }
    }
}
