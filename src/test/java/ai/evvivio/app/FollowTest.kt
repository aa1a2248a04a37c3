/*
 * Checks following a product's seller from the feed. Signed out, a Follow tap opens the login page
 * in a WebView. Once CatalogViewModel has a viewer, the tap toggles the follow through the store,
 * and a failed request shows a dialog until OK.
 */
package ai.evvivio.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class FollowTest : StoreAppTest() {
    /**
     * Feed titles whose Follow button is usable. Candle and socks come from Harbour Goods, whose
     * button is checked as disabled.
     */
    private val followable = arrayOf("Canvas Tote", "Linen Shirt", "Merino Jumper", "Leather Wallet")

    /**
     * Waits for the app's view model to report a signed-in viewer after the server sign-in.
     */
    private fun signedIn() = compose.waitUntil(15_000) { ViewModelProvider(compose.activity)[CatalogViewModel::class.java].viewer != null }

    @Test
    fun followAsksForSignInThenTogglesThroughTheStore() {
        compose.connectTo(store.url)
        compose.swipeTo(*followable)
        compose.clickOn(described("Follow "))
        compose.waitForText("Sign in to follow")
        assertTrue(shadowOf(compose.webView()).lastLoadedUrl.endsWith("/login"))
        store.signIn()
        compose.clickOn(hasContentDescription("Back"))
        signedIn()
        compose.swipeTo(*followable)
        compose.clickOn(described("Follow "))
        compose.waitFor(described("Unfollow "))
        compose.waitForText("Following")
        // Confirms the follow reached the store, not just the screen.
        assertTrue(store.get("/api/mobile_catalog.php").contains("\"isFollowing\": true"))
        compose.swipeTo("Beeswax Candle", "Trail Socks")
        compose.onAllNodes(hasContentDescription("Follow Harbour Goods")).onFirst().assertIsNotEnabled()
    }

    @Test
    fun followFailureShowsDialogUntilOk() {
        store.signIn()
        compose.connectTo(store.url)
        signedIn()
        compose.swipeTo(*followable)
        // The follow tap made after store.after() must end in the "Follow failed" dialog.
        store.after()
        compose.clickOn(described("Follow "))
        compose.waitForText("Follow failed")
        compose.click("OK")
        // The dialog stays until OK is pressed, then leaves the tree.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Follow failed")).fetchSemanticsNodes().isEmpty() }
    }
}
