/*
 * Drives checkout through the UI on a 400x900dp screen. A guest fills the basket with shirt
 * options, and checkout opens the login page in a WebView. After a server-side sign-in, the guest
 * cart appears in the account cart. Later a second buyer's order lowers stock, and the app must
 * adjust the basket before checkout. pageUrl reads the WebView's last URL, and benOrders talks to
 * the store over raw HTTP.
 */
package ai.evvivio.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class CheckoutTest : StoreAppTest() {
    private fun pageUrl(): String? {
        // Searches the view tree depth first and returns the first WebView found.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        return find(compose.activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl }
    }

    /** Ben, on his own device, orders [qty] of the Linen Shirt's [sku]. */
    private fun benOrders(sku: String, qty: Int) {
        // Holds the session cookie between calls. Only the name=value part before the first ';' of
        // Set-Cookie is kept.
        var cookie = ""
        fun send(path: String, body: String? = null, csrf: String? = null): String {
            val c = URI(store.url + path).toURL().openConnection() as HttpURLConnection
            // Redirects stay off so the login's redirect response, and its Set-Cookie, is read on
            // this connection.
            c.instanceFollowRedirects = false
            c.setRequestProperty("Cookie", cookie)
            csrf?.let { c.setRequestProperty("X-CSRF-Token", it) }
            // Writing a body turns the request into a POST, so calls without a body stay GETs.
            if (body != null) c.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
            c.getHeaderField("Set-Cookie")?.let { cookie = it.substringBefore(';') }
            return c.inputStream.bufferedReader().use { it.readText() }
        }
        send("/login", "name=ben&password=ben-pass")
        // The csrf token from the catalog JSON is needed both as a header for the cart write and
        // as the form field for checkout.
        val csrf = JSONObject(send("/api/mobile_catalog.php")).getString("csrf")
        send("/api/cart.php", """{"items":[{"id":"102","variant":"$sku","quantity":$qty}]}""", csrf)
        send("/checkout", "csrf=$csrf")
    }

    @Test
    fun checkoutSignsInMergesTheGuestCartAndLaterShowsTheStoresNotice() {
        compose.openShirtOptions(store.url)
        // S, S, M gives an account cart of two S and one M after the merge below.
        listOf("S", "S", "M").forEach { compose.tap("Add one $it") }
        compose.click("View basket")
        compose.click("Checkout")
        compose.waitForText("Sign in to checkout")
        assertEquals("${store.url}/login", pageUrl())

        store.signIn()
        compose.tap("Back")
        compose.waitForText("Secure checkout")
        assertEquals("${store.url}/checkout", pageUrl())
        val account = JSONObject(store.get("/api/cart.php")).getJSONObject("cart").getJSONArray("items").objects()
        assertEquals(mapOf("shirt-white-s" to 2, "shirt-white-m" to 1), account.associate { it.getString("variant") to it.getInt("quantity") })

        compose.tap("Back")
        compose.tap("Back")
        compose.click("Basket")
        // Ben buys one S on the server, leaving fewer S in stock than this basket holds. The next
        // basket change makes the app lower its S row and show the notice, and checkout still
        // opens.
        benOrders("shirt-white-s", 1)
        compose.tap("Add one Linen Shirt, White / M")
        compose.waitForText("Only 1 of Linen Shirt left; quantity updated.")
        compose.click("Checkout")
        compose.waitForText("Secure checkout")
        assertEquals("${store.url}/checkout", pageUrl())
    }
}
