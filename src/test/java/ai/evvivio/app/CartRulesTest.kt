/*
 * Checks the pure cart rules without any UI. CartChanges.change adds or removes one unit of a
 * product's option within stock and size caps, and CartChanges.merge joins a guest cart into an
 * account cart. CartStorage's encode then decode round trip filters bad rows. requestCart refuses
 * when there is no valid session. Refusals arrive as ShoppingException, and the tests compare
 * their messages.
 */
package ai.evvivio.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CartRulesTest {
    @get:Rule
    val store = StoreServer()

    /**
     * Every option costs 500, and its sku doubles as its other text fields, so sku alone
     * identifies it in assertions.
     */
    private fun option(sku: String, stock: Int) = ProductOption(sku, sku, 500, stock, sku, "", "")
    private fun row(id: String, variant: String, qty: Int, image: String? = null) =
        CartRow(id, id, 500, "EUR", variant, null, qty, 9, image, true)
    /**
     * Fails the test unless the block throws ShoppingException, then returns that exception's
     * message.
     */
    private fun refused(block: () -> Unit) = assertThrows(ShoppingException::class.java, block).message

    @Test
    fun changeTakesSingleStepsOfTheProductsOwnOptionsWithinTheCaps() {
        val s = option("s", 2)
        val big = option("big", 500)
        val p = Product("p", "p", "P", "", "", "", "", "EUR", "", "", ProductMedia(500, 0, emptyList(), null), "", emptyList(), variants = listOf(s, big))
        val change = { rows: List<CartRow>, o: ProductOption, delta: Int -> CartChanges.change(rows, p, o, delta) }
        // A step of 2 is refused the same way as an option missing from the product's variants, so
        // only single steps of listed options pass.
        assertEquals("Refresh the catalog to check this option.", refused { change(emptyList(), s, 2) })
        assertEquals("Refresh the catalog to check this option.", refused { change(emptyList(), option("x", 5), 1) })
        // Stock 2 with 2 already in the cart is refused. So is a row at 99 of an option with stock
        // 500, so a per-row limit lies below the stock.
        assertEquals("No more of this option are available.", refused { change(listOf(row("p", "s", 2)), s, 1) })
        assertEquals("No more of this option are available.", refused { change(listOf(row("p", "big", 99)), big, 1) })
        // A row holding 5 against stock 2 comes back as 2 after a -1 step, so decreasing also
        // pulls the quantity down to stock.
        assertEquals(2, change(listOf(row("p", "s", 5)), s, -1).single().quantity)
        assertEquals(emptyList<CartRow>(), change(listOf(row("p", "s", 1)), s, -1))
        // The changed row ends up after the untouched row "q", so a changed row moves to the end.
        assertEquals(listOf("q", "p"), change(listOf(row("p", "s", 1), row("q", "x", 1)), s, 1).map { it.productID })
        val full = (1..100).map { row("q", "v$it", 1) }
        // 100 rows of different variants fill the cart, and a new option is refused. Swapping one
        // of them for the "p"/"s" row lets that row grow, and the size stays 100.
        assertEquals("Your cart can hold up to 100 different options.", refused { change(full, s, 1) })
        assertEquals(100, change(full.drop(1) + row("p", "s", 1), s, 1).size)

        val merged = CartChanges.merge(
            guest = listOf(row("c", "1", 1), row("b", "1", 5), row("a", "1", 1)),
            account = listOf(row("a", "1", 4), row("b", "1", 3)),
        )
        // Rows come out sorted by productID, and each shared row keeps the larger quantity: a is
        // max(1,4)=4, b is max(5,3)=5, and c, found only in the guest cart, is 1.
        assertEquals(listOf("a" to 4, "b" to 5, "c" to 1), merged.map { it.productID to it.quantity })
    }

    @Test
    fun decodeDropsBadRowsAndKeepsAtMostAHundred() {
        // Blank id, empty variant, quantity 0, quantity 100 and the repeated "a" are all dropped.
        // The first "a" survives, and its relative image path is prefixed with the server URL.
        val rows = listOf(row("a", "1", 2, "/media/a.png"), row(" ", "1", 1), row("b", "", 1), row("c", "1", 0), row("d", "1", 100), row("a", "1", 7))
        assertEquals(listOf(row("a", "1", 2, "${store.url}/media/a.png")), CartStorage.decode(CartStorage.encode(rows), store.url))
        val many = (1..120).map { row("p$it", "v", 1) }
        // Of 120 valid rows, only the first 100 are kept, in order.
        assertEquals(many.take(100), CartStorage.decode(CartStorage.encode(many), store.url))
    }

    @Test
    fun aRefusedCartRequestAsksToSignInAgain() {
        val again = "Sign in again to update your cart."
        // With no session the cart request is refused, and a stale token is still refused with the
        // same message after a real sign-in.
        assertEquals(again, refused { requestCart(StoreApi(store.url)) })
        assertEquals(303, store.signIn())
        assertEquals(again, refused { requestCart(StoreApi(store.url, "stale"), emptyList()) })
    }
}
