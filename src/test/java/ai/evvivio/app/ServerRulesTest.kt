/*
 * Unit tests for three URL rules, with no UI involved. validatedServer reduces a typed address to
 * a bare origin. storeUrl accepts a link only if it stays on the server's origin. webDestination
 * sorts a navigation into Embedded, External or Blocked.
 */
package ai.evvivio.app

import ai.evvivio.app.WebDestination.Blocked
import ai.evvivio.app.WebDestination.Embedded
import ai.evvivio.app.WebDestination.External
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ServerRulesTest {
    private val shop = "https://shop.example"
    private val local = "http://127.0.0.1:8080"

    @Test
    fun validatedServerAcceptsOnlyABareHttpsOrLocalHttpOrigin() {
        // Case, surrounding spaces, the trailing slash and https's default port 443 are all
        // dropped, leaving only scheme and host.
        assertEquals(shop, validatedServer(" HTTPS://Shop.Example:443/ "))
        assertEquals(local, validatedServer("$local/", allowLocal = true))
        // The IPv6 loopback keeps its brackets, and port 80 is removed as http's default.
        assertEquals("http://[::1]", validatedServer("http://[::1]:80", allowLocal = true))
        // Each pair is the input text and allowLocal. Local http is refused when allowLocal is
        // false. Paths, queries, fragments and user info are refused even on https.
        listOf(
            local to false, "http://example.com" to true, "$shop/shop" to true, "$shop/?a=1" to true,
            "$shop/#top" to true, "https://ada@shop.example" to true, "not a server" to true,
        ).forEach { (text, allowLocal) -> assertNull(text, validatedServer(text, allowLocal)) }
    }

    @Test
    fun storeUrlStaysOnTheServersOrigin() {
        assertEquals("$local/orders?page=2", storeUrl("/orders?page=2", local))
        assertEquals("$shop:443/a", storeUrl("$shop:443/a", shop))
        listOf("//other.example/a", "a.png", "http://shop.example/a", "https://other.example/a", "$shop:8443/a", "/a\\b")
            .forEach { assertNull(it, storeUrl(it, shop)) }
        assertNull(storeUrl("/orders", "http://example.com"))
    }

    @Test
    fun webDestinationEmbedsTheStoreOpensHttpsOutsideAndBlocksTheRest() {
        mapOf(
            "$shop/checkout#pay" to Embedded, "about:blank" to Embedded, "https://other.example/help" to External,
            "http://other.example/" to Blocked, "mailto:a@b.example" to Blocked, "javascript:alert(1)" to Blocked,
            "https://ada@other.example/" to Blocked, "intent://scan#Intent;end" to Blocked,
        ).forEach { (url, expected) -> assertEquals(url, expected, webDestination(url, shop, mainFrame = true)) }
        assertEquals(Embedded, webDestination("https://other.example/embed", shop, mainFrame = false))
        // Outside the main frame, https from another origin may still be embedded, but plain http
        // is blocked.
        assertEquals(Blocked, webDestination("http://other.example/embed", shop, mainFrame = false))
    }
}
