/*
 * Exercises the paths from a fresh start: connecting, retrying after a failed load, and unlocking
 * a preview store. A second store started with a preview code runs beside the usual one. RuleChain
 * starts both stores before the activity and stops them after it.
 */
package ai.evvivio.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartupTest {
    private val store = StoreServer()
    private val preview = StoreServer(previewCode = "tea")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(store).around(preview).around(compose)

    @Test
    fun connectingToTheStoreShowsTheFeed() {
        // No server has been entered yet, so the catalog load fails and this message appears.
        compose.waitForText("Couldn’t load the catalog", timeout = 30_000)
        compose.connectTo(store.url)
        compose.waitForText("Basket", substring = true)
    }

    @Test
    fun tryAgainLoadsTheCatalogOnceTheStoreAnswers() {
        // The port is reserved, but nothing listens until before() runs, so the first load fails.
        // Try again must then reach the running store. after() in finally stops the store even if
        // the test fails.
        val later = StoreServer()
        compose.connectTo(later.url)
        compose.waitForText("Couldn’t load the catalog")
        later.before()
        try {
            compose.click("Try again")
            compose.waitForText("Basket", substring = true)
        } finally {
            later.after()
        }
    }

    @Test
    fun unlockPreviewOpensSiteAccessAndTheCatalogLoadsAfterIt() {
        compose.connectTo(preview.url)
        compose.click("Unlock preview")
        // Unlock preview loads the store's site-access page in the WebView.
        assertEquals("${preview.url}/site-access", shadowOf(compose.webView()).lastLoadedUrl)
        // The code is posted directly, and the returned cookies go into CookieManager, as if the
        // page's form had been submitted.
        preview.postForm("/site-access", "code=tea")
        compose.clickOn(hasContentDescription("Back"))
        compose.waitForText("Basket", substring = true)
    }
}
