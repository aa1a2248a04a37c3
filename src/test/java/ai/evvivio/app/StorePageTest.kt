/*
 * Covers the Orders tab's WebView store page: what it loads, how its WebViewClient routes links,
 * and how Back steps through web history before leaving the page. Leaving the page reloads the
 * catalog, so a sign-in made directly against the store shows up as the viewer.
 */
package ai.evvivio.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StorePageTest : StoreAppTest() {
    private fun openOrders() {
        compose.connectTo(store.url, then = "Orders")
        // Waits for the catalog to be Ready so later checks start from a loaded catalog.
        compose.waitUntil(15_000) { compose.model.catalog is CatalogState.Ready }
    }

    @Test
    fun ordersShowsTheStorePageAndLeavingItRefreshesTheCatalog() {
        openOrders()
        assertEquals("${store.url}/orders", shadowOf(compose.webView()).lastLoadedUrl)
        store.signIn()
        compose.click("Home")
        compose.waitUntil(15_000) { compose.model.viewer == "ada" }
    }

    @Test
    fun storeLinksStayOtherHttpsOpensOutsideTheRestIsBlockedAndBackGoesBackFirst() {
        openOrders()
        val web = compose.webView()
        val started = shadowOf(compose.activity)
        // Calls the client's routing decision directly with a main-frame GET. A result of true
        // means the WebView does not load the URL itself.
        fun follow(url: String) = web.webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertFalse(follow("${store.url}/checkout"))
        assertTrue(follow("https://example.org/help"))
        // Only the https link started an activity, a VIEW intent for that URL. mailto and plain
        // http start nothing, as the final null shows.
        val view = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/help", view.action to view.dataString)
        assertTrue(follow("mailto:help@example.org"))
        assertTrue(follow("http://example.org/"))
        assertNull(started.nextStartedActivity)

        fun back() {
            web.webViewClient.onPageFinished(web, web.url)
            compose.waitForIdle()
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
        }
        // Two history entries give Back somewhere to go: the first Back stays on the store page,
        // and the second leaves it for Home.
        shadowOf(web).pushEntryToHistory("${store.url}/orders")
        shadowOf(web).pushEntryToHistory("${store.url}/orders/1")
        back()
        assertEquals("${store.url}/orders", web.url)
        compose.waitForText("Your orders")
        back()
        compose.waitForText("Basket", substring = true)
    }
}
