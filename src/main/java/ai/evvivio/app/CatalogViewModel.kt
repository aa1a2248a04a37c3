/*
 * Holds the state behind a store's catalog screen (products, saved products, cart and seller
 * follows) as Compose state that the UI reads. refresh loads the catalog off the main thread,
 * records the signed-in viewer and its csrf token, then calls refreshCart. Cart and follow changes
 * run as coroutines that call StoreApi. Each result is checked against the server, a request
 * counter or sessionVersion before it is applied, so work started for an older server, refresh or
 * session is dropped. Saved products and per-origin guest carts are kept in shared preferences.
 */
package ai.evvivio.app

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class CatalogViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("zevk-buyer", Context.MODE_PRIVATE)
    /**
     * Holds at most one running follow job per seller id. Entries are removed when a job finishes
     * in the same session, or all at once by cancelMutations.
     */
    private val followJobs = mutableMapOf<String, Job>()
    /**
     * Raised by every refresh call; a refresh applies its result only while this still equals the
     * number it took.
     */
    private var catalogRequest = 0
    private var cartJob: Job? = null
    private var refreshJob: Job? = null

    var server by mutableStateOf(STORE_ORIGIN)
        private set
    var catalog by mutableStateOf<CatalogState>(CatalogState.Loading)
        private set
    /**
     * Counts refreshes that ended while still current, whether they succeeded or failed. A refresh
     * superseded by a newer one or by a server change never adds to it.
     */
    var completedRefresh by mutableStateOf(0)
        private set

    /**
     * toSet copies the stored set, so later edits never touch the instance that preferences
     * returned.
     */
    var saved by mutableStateOf(preferences.getStringSet("saved-products", emptySet())?.toSet().orEmpty())
        private set

    var viewer by mutableStateOf<String?>(null)
        private set

    private var csrf: String? = null
    private var sessionVersion = 0

    /**
     * The initializer runs after preferences and server are set, so it reads the guest cart of the
     * starting server.
     */
    var cart by mutableStateOf(readGuestCart(server))
        internal set

    var cartBusy by mutableStateOf(false)
        internal set

    var cartError by mutableStateOf<String?>(null)
        internal set

    var following by mutableStateOf<Map<String, Boolean>>(emptyMap())
        private set

    var followingBusy by mutableStateOf<Set<String>>(emptySet())
        private set

    var followError by mutableStateOf<String?>(null)
        private set

    init {
        refresh()
    }

    fun refresh() {
        val request = ++catalogRequest
        // Cancels the previous load, and the request number makes any result that still arrives
        // from it be ignored.
        refreshJob?.cancel()
        val sourceServer = server
        refreshJob = viewModelScope.launch {
            try {
                // A catalog that is already shown stays on screen during a reload; connectServer
                // sets Loading itself when the list must go.
                if (catalog !is CatalogState.Ready) catalog = CatalogState.Loading
                val snapshot = withContext(Dispatchers.IO) {
                    Catalog.load(sourceServer)
                }
                // Drops the result if the server changed or a newer refresh started while the load
                // ran.
                if (server != sourceServer || catalogRequest != request) return@launch
                // A different viewer, including sign-in or sign-out, cancels pending cart and
                // follow work. The cart then restarts from the guest cart for a guest, or from
                // empty until refreshCart fetches the account cart.
                if (viewer != snapshot.viewer) {
                    cancelMutations()
                    cart = if (snapshot.viewer == null) readGuestCart(server) else emptyList()
                    cartError = null
                    followError = null
                }
                viewer = snapshot.viewer
                csrf = snapshot.csrf
                // If two products share a seller id, associate keeps the flag from the later
                // product.
                following = snapshot.products.mapNotNull { it.sellerInfo }
                    .associate { it.id to it.isFollowing }
                catalog = CatalogState.Ready(snapshot.products)
                // Runs after viewer and csrf are updated, so the cart call uses the new session.
                refreshCart()
            } catch (_: CatalogAccessException) {
                if (server == sourceServer && catalogRequest == request) {
                    resetExpiredSession()
                    catalog = CatalogState.Error(accessRequired = true)
                }
            } catch (_: IOException) {
                if (server == sourceServer && catalogRequest == request) {
                    catalog = CatalogState.Error()
                }
            } catch (_: JSONException) {
                if (server == sourceServer && catalogRequest == request) {
                    catalog = CatalogState.Error()
                }
            } finally {
                if (server == sourceServer && catalogRequest == request) completedRefresh += 1
            }
        }
    }

    fun toggleSaved(productId: String) {
        saved = if (productId in saved) {
            saved - productId
        } else {
            saved + productId
        }
        // apply writes to disk in the background; the in-memory set is already updated.
        preferences.edit().putStringSet("saved-products", saved).apply()
    }

    fun clearFollowError() {
        followError = null
    }

    fun toggleFollow(product: Product) {
        val seller = product.sellerInfo
        val token = csrf
        // Follows need a signed-in viewer, a csrf token and a followable seller. A click for a
        // seller whose request is still running is ignored.
        if (seller == null || viewer == null || token == null || !seller.canFollow ||
            seller.id.isBlank() || seller.id in followingBusy
        ) return
        val requestServer = server
        // Captured so a reply that arrives after sign-out or a server change is thrown away.
        val requestSession = sessionVersion
        val store = StoreApi(requestServer, token)
        followingBusy = followingBusy + seller.id
        followError = null
        followJobs[seller.id] = viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    store.request(
                        "/api/seller_follow.php",
                        JSONObject().put("seller_user_id", seller.id),
                    )
                }
                if (sessionVersion != requestSession) return@launch
                // A reply counts only with status 200, success true and a non-null is_following.
                // Anything else goes to the catch below as a failure.
                if (
                    response.status != 200 ||
                    !response.json.optBoolean("success") ||
                    response.json.isNull("is_following")
                ) {
                    throw ShoppingException(response.json.stringOrNull("error") ?: "Follow status could not be saved.")
                }
                following = following + (seller.id to response.json.getBoolean("is_following"))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (sessionVersion == requestSession) {
                    followError = "Follow status could not be saved. Sign in and try again."
                }
            } finally {
                // In a newer session cancelMutations has already cleared these, and removing now
                // could drop a job started for the same seller in that session.
                if (sessionVersion == requestSession) {
                    followingBusy = followingBusy - seller.id
                    followJobs.remove(seller.id)
                }
            }
        }
    }

    fun refreshCart() {
        if (viewer == null) {
            cart = readGuestCart(server)
            return
        }
        cartOperation { store, requestServer ->
            val account = withContext(Dispatchers.IO) { requestCart(requireNotNull(store)) }
            val guest = readGuestCart(requestServer)
            // A guest cart left on this server is merged into the account cart and sent up. Local
            // storage is cleared only after that request returns, so a failed request keeps the
            // guest rows.
            if (guest.isEmpty()) {
                account
            } else {
                val merged = withContext(Dispatchers.IO) {
                    requestCart(requireNotNull(store), CartChanges.merge(guest, account.items))
                }
                saveGuestCart(requestServer, emptyList())
                merged
            }
        }
    }

    fun changeCart(product: Product, option: ProductOption, delta: Int) {
        // Products loaded from a previous server are ignored.
        if (product.server != server) return
        cartOperation { store, requestServer ->
            if (store == null) {
                val next = CartChanges.change(cart, product, option, delta)
                saveGuestCart(requestServer, next)
                CartSnapshot(next, emptyList())
            } else {
                val account = withContext(Dispatchers.IO) { requestCart(store) }
                // Starts from the server's current cart plus any leftover guest rows, not from the
                // local cart, so the change applies to the latest account state.
                val next = CartChanges.change(CartChanges.merge(readGuestCart(requestServer), account.items), product, option, delta)
                withContext(Dispatchers.IO) { requestCart(store, next) }.also {
                    saveGuestCart(requestServer, emptyList())
                }
            }
        }
    }

    fun changeCart(row: CartRow, delta: Int) {
        // Rows whose product or option is no longer in the loaded catalog can only be removed. A
        // delta of -1 on such a row deletes the whole row, and a positive delta does nothing.
        val product = (catalog as? CatalogState.Ready)?.products?.firstOrNull { it.id == row.productID }
        val option = product?.allPurchaseOptions?.firstOrNull { it.sku == row.variant }
        if (product != null && option != null) return changeCart(product, option, delta)
        if (delta >= 0) return
        cartOperation { store, requestServer ->
            val next = if (store == null) cart else withContext(Dispatchers.IO) { requestCart(store).items }
            val reduced = next.filterNot { it.id == row.id }
            if (store == null) {
                saveGuestCart(requestServer, reduced)
                CartSnapshot(reduced, emptyList())
            } else withContext(Dispatchers.IO) { requestCart(store, reduced) }
        }
    }

    /**
     * Only one cart operation runs at a time, and calls made while one is busy are dropped. A null
     * store means the viewer is a guest.
     */
    private fun cartOperation(action: suspend (StoreApi?, String) -> CartSnapshot) {
        if (cartBusy) return
        val requestServer = server
        val requestSession = sessionVersion
        val store = if (viewer == null) null else StoreApi(requestServer, csrf)
        cartBusy = true
        cartError = null
        cartJob = viewModelScope.launch {
            try {
                val snapshot = action(store, requestServer)
                // Results from a previous session are discarded, since the cart was already reset
                // for the new one.
                if (sessionVersion == requestSession) {
                    cart = snapshot.items
                    cartError = snapshot.notice
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                if (sessionVersion == requestSession) {
                    cartError = if (e is ShoppingException) e.message
                    else "Couldn’t update your cart. Check your connection or sign in again."
                }
            } finally {
                if (sessionVersion == requestSession) cartBusy = false
            }
        }
    }

    // A new session version makes results of jobs from the previous session be ignored.
    private fun cancelMutations() {
        sessionVersion += 1
        cartJob?.cancel()
        followJobs.values.forEach { it.cancel() }
        followJobs.clear()
        // Reset here because the finally blocks of the cancelled jobs see a newer version and skip
        // their own reset.
        cartBusy = false
        followingBusy = emptySet()
    }

    private fun resetExpiredSession() {
        cancelMutations()
        viewer = null
        csrf = null
        following = emptyMap()
        cart = readGuestCart(server)
    }

    /**
     * Each server origin has its own key. Unreadable stored data yields an empty cart instead of
     * an error.
     */
    private fun readGuestCart(origin: String) = runCatching {
        CartStorage.decode(preferences.getString("guest-cart.$origin", "[]").orEmpty(), origin)
    }.getOrDefault(emptyList())

    private fun saveGuestCart(origin: String, rows: List<CartRow>) {
        preferences.edit().putString("guest-cart.$origin", CartStorage.encode(rows)).apply()
    }

    // A refused address changes nothing; an accepted one drops the old server's session and work
    // and loads the new server's guest cart and catalog.
    fun connectServer(address: String): Boolean {
        // validatedServer returning null ends the call with false before any state changes.
        server = validatedServer(address, allowLocal = true) ?: return false
        resetExpiredSession()
        cartError = null
        followError = null
        // Set explicitly because refresh keeps an existing Ready catalog, which would still hold
        // the old server's products.
        catalog = CatalogState.Loading
        refresh()
        return true
    }

}
