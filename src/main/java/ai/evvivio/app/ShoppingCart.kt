/*
 * Reads or rewrites the server cart and turns the reply into a CartSnapshot of items plus
 * adjustment notices. Without rows it sends no body and only fetches; with rows it posts them with
 * reconcile set, which makes StoreApi require a CSRF token.
 */
package ai.evvivio.app

import org.json.JSONArray
import org.json.JSONObject

internal fun requestCart(store: StoreApi, rows: List<CartRow>? = null): CartSnapshot {
    val body = if (rows == null) {
        null
    } else {
        JSONObject()
            .put("items", JSONArray(rows.map {
                JSONObject().put("id", it.productID).put("variant", it.variant).put("quantity", it.quantity)
            }))
            .put("reconcile", true)
    }
    val response = store.request("/api/cart.php", body)
    // StoreApi returns an empty JSON object for these statuses, so they are checked before the
    // payload is read.
    if (response.status == 401 || response.status == 403) {
        throw ShoppingException("Sign in again to update your cart.")
    }
    val payload = response.json
    val cart = payload.optJSONObject("cart")
    // Any non-200 status, a missing true success flag or a missing cart fails, preferring the
    // server's error text.
    if (response.status != 200 || payload.optBoolean("success") != true || cart == null) {
        throw ShoppingException(payload.stringOrNull("error") ?: "Your cart could not be updated. Please try again.")
    }
    val items = CartStorage.decode(cart.getJSONArray("items").toString(), store.serverOrigin)
    // Only adjustments that carry a reason string become notices.
    val notices = cart.optJSONArray("adjustments").objects().mapNotNull { it.stringOrNull("reason") }
    return CartSnapshot(items, notices)
}
