/*
 * Checks the server address field on the Account screen. An address that is not a URL, or plain
 * http to a remote host, is refused and compose.model.server stays at STORE_ORIGIN. An accepted
 * address loads the guest cart stored in preferences for that server.
 */
package ai.evvivio.app

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ConnectTest : StoreAppTest() {
    @Test
    fun refusedAddressesChangeNothingAndAnAcceptedOneLoadsItsGuestCart() {
        val refusal = "Enter an https address, or an http address on this device."
        compose.click("Account")
        for (address in listOf("not a server", "http://example.com")) {
            compose.clickOn(hasSetTextAction())
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(address)
            // Makes sure no refusal is on screen before the attempt, so the wait below sees one
            // caused by this address.
            compose.onAllNodesWithText(refusal).assertCountEquals(0)
            compose.click("Connect to server")
            compose.waitForText(refusal)
            assertEquals(STORE_ORIGIN, compose.model.server)
        }
        val tote = CartRow("101", "Canvas Tote", 2400, "EUR", "tote-olive", null, 2, 8, null, null)
        // Guest carts are stored under "guest-cart." plus the server URL. commit writes
        // synchronously, so the cart is there before connecting.
        compose.activity.getSharedPreferences("zevk-buyer", Context.MODE_PRIVATE).edit()
            .putString("guest-cart.${store.url}", CartStorage.encode(listOf(tote))).commit()
        compose.connectTo(store.url)
        // The basket badge counts units: the tote row's quantity 2 shows as "Basket 2".
        compose.waitForText("Basket 2")
    }
}
