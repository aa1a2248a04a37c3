/*
 * Top-level Compose shell for the store app. It keeps navigation state (tab, open product, saved
 * list, web page, bottom sheets) in saveable variables and, on each recomposition, picks one
 * surface to draw from them in a fixed priority order. Catalog, cart, viewer and follow data come
 * from CatalogViewModel, and user actions go back through its methods. Checkout runs as a small
 * state machine: a signed-out user goes to a login web page first. When that page closes, a
 * refresh counter decides whether checkout or the basket sheet opens. Back handling and the top
 * bar's back button unwind the surfaces in the same order the content is chosen.
 */
package ai.evvivio.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Text color; the scheme below uses it for onSurface and onPrimaryContainer.
 */
internal val Ink = Color(0xFF1F332E)

internal val Accent = Color(0xFF576E45)

/**
 * Used as the scheme's surfaceContainer and as the bottom navigation bar's background.
 */
internal val Paper = Color(0xFFF7F5ED)

internal val Panel = Color(0xFFF1EFE7)

/**
 * Light-only Material 3 scheme built from the colors above; the primary and secondary containers
 * share one tint.
 */
internal val ZevkColors =
    lightColorScheme(
        primary = Accent,
        onPrimary = Color.White,
        primaryContainer = Color(0xFFE5EBD9),
        onPrimaryContainer = Ink,
        secondaryContainer = Color(0xFFE5EBD9),
        onSecondaryContainer = Accent,
        background = Color.White,
        surface = Color.White,
        onSurface = Ink,
        onSurfaceVariant = Color(0xFF647064),
        surfaceContainer = Paper,
    )

/**
 * The opt-in is needed because TopAppBar, ModalBottomSheet and rememberModalBottomSheetState are
 * experimental Material 3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ZevkApp(
    model: CatalogViewModel,
    openExternal: (String) -> Unit,
    share: (Product, String) -> Unit,
    setFeedBars: (Boolean) -> Unit,
) {
    // Every navigation value below is rememberSaveable, so it survives configuration changes and
    // saved-state restore.
    var destination by rememberSaveable { mutableStateOf(Destination.Home) }
    // Only the id is stored. It is looked up in the current catalog on every recomposition, so the
    // product page shows only while the catalog is Ready and still contains that product.
    var selectedProductId by rememberSaveable { mutableStateOf<String?>(null) }
    // The color chosen when the product was opened; passed to the product page.
    var selectedColor by rememberSaveable { mutableStateOf("") }
    // True while the saved-products list covers the current tab.
    var showSaved by rememberSaveable { mutableStateOf(false) }
    // A non-null path puts a StorePage over every other surface; webTitle is the title shown in
    // its top bar.
    var webPath by rememberSaveable { mutableStateOf<String?>(null) }
    var webTitle by rememberSaveable { mutableStateOf("") }
    // A non-null id, together with optionsColor, opens the options bottom sheet for that product.
    var optionsProductId by rememberSaveable { mutableStateOf<String?>(null) }
    var optionsColor by rememberSaveable { mutableStateOf("") }
    // Opens the basket bottom sheet; the options sheet wins if both are set.
    var cartSheetOpen by rememberSaveable { mutableStateOf(false) }
    // Set when checkout starts with no viewer. It keeps the flow alive across the login page until
    // the refresh effect below clears it.
    var checkoutAfterSignIn by rememberSaveable { mutableStateOf(false) }
    // Set while checkout waits for refreshCart to finish before opening the checkout page.
    var checkoutPending by rememberSaveable { mutableStateOf(false) }
    // Zero means no target. Otherwise it is the completedRefresh count that must be reached before
    // the post-sign-in decision runs.
    var checkoutRefreshTarget by rememberSaveable { mutableStateOf(0) }
    // Keeps the saveable state of the saved and search DiscoverScreens while they are off screen,
    // so returning restores it.
    val stateHolder = rememberSaveableStateHolder()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the message itself, so each new non-null error shows once. A change cancels a
    // snackbar that is still waiting, and null shows nothing.
    LaunchedEffect(model.cartError) {
        model.cartError?.let { snackbarHostState.showSnackbar(it) }
    }

    // The list is empty unless the catalog is Ready, which makes both lookups below null while
    // loading or after an error.
    val products = (model.catalog as? CatalogState.Ready)?.products.orEmpty()
    val selectedProduct = products.firstOrNull { it.id == selectedProductId }
    val optionProduct = products.firstOrNull { it.id == optionsProductId }
    // On the bare feed the app bars are hidden; the system bars follow once the catalog is ready.
    val feedSurface =
        destination == Destination.Home && selectedProduct == null && webPath == null && !showSaved
    // Immersive mode also requires a Ready catalog, so the loading and error views on Home keep
    // the normal bars and background.
    val immersive = feedSurface && model.catalog is CatalogState.Ready
    // SideEffect runs after every successful composition, so setFeedBars gets the current flag
    // each time, not only when it changes.
    SideEffect { setFeedBars(immersive) }

    // Also closes both bottom sheets so nothing covers the web page.
    fun openWeb(path: String, title: String) {
        webTitle = title
        webPath = path
        optionsProductId = null
        cartSheetOpen = false
    }

    // When a sign-in for checkout is pending, the target becomes one more than the current count.
    // That means only a refresh that completes after this point counts. For example, a count of 4
    // gives a target of 5.
    fun closeWeb() {
        if (checkoutAfterSignIn) {
            checkoutRefreshTarget = model.completedRefresh + 1
        }
        webPath = null
        // Refresh what the web page may have changed.
        model.refresh()
    }

    // Restarts whenever either key changes. Once the cart is idle, it drops the pending flag and
    // opens checkout only for a non-empty cart with no error; otherwise nothing opens.
    LaunchedEffect(checkoutPending, model.cartBusy) {
        if (checkoutPending && !model.cartBusy) {
            checkoutPending = false
            if (model.cartError == null && model.cart.isNotEmpty()) {
                openWeb("/checkout", "Secure checkout")
            }
        }
    }

    // Runs the post-sign-in decision only after the login page is closed and the targeted refresh
    // has finished with the cart idle.
    LaunchedEffect(model.completedRefresh, model.cartBusy, webPath, checkoutRefreshTarget) {
        if (
            checkoutAfterSignIn &&
            webPath == null &&
            checkoutRefreshTarget > 0 &&
            model.completedRefresh >= checkoutRefreshTarget &&
            !model.cartBusy
        ) {
            // Both flags are cleared before branching, so the decision runs once per checkout
            // attempt.
            checkoutAfterSignIn = false
            checkoutRefreshTarget = 0
            if (
                model.viewer != null &&
                model.catalog is CatalogState.Ready &&
                model.cartError == null &&
                model.cart.isNotEmpty()
            ) {
                openWeb("/checkout", "Secure checkout")
            } else {
                // When sign-in did not take, the catalog is not Ready, the cart failed or the cart
                // is empty, the basket sheet is shown instead.
                cartSheetOpen = true
            }
        }
    }

    // Entry point for both basket views. It either detours through login or refreshes the cart and
    // lets the pending effect open checkout.
    fun checkout() {
        if (model.viewer == null) {
            checkoutAfterSignIn = true
            openWeb("/login", "Sign in to checkout")
        } else {
            checkoutPending = true
            model.refreshCart()
        }
    }

    // Back unwinds the innermost surface first: web page, product, saved list, then tab. This
    // order must match the top bar's back button.
    // A product id that the catalog does not show is dropped with the next step, so its page
    // cannot come back later.
    BackHandler(enabled = webPath != null || selectedProduct != null || showSaved || destination != Destination.Home) {
        if (webPath == null && selectedProduct == null) selectedProductId = null
        when {
            webPath != null -> closeWeb()
            selectedProduct != null -> selectedProductId = null
            showSaved -> showSaved = false
            else -> destination = Destination.Home
        }
    }

    // Records the product id and starting color; the product page appears on the next
    // recomposition if the catalog contains that id.
    val openProduct: (Product, String) -> Unit = { product, color ->
        selectedProductId = product.id
        selectedColor = color
    }
    // Opens the options sheet for a product and color.
    val openOptions: (Product, String) -> Unit = { product, color ->
        optionsProductId = product.id
        optionsColor = color
    }
    // Clears any options sheet so the basket sheet, not the options sheet, is shown, and refreshes
    // the cart as the sheet opens.
    val openCart: () -> Unit = {
        optionsProductId = null
        model.refreshCart()
        cartSheetOpen = true
    }

    // The top bar is hidden on the feed. The bottom bar appears only on tab screens other than the
    // feed, and the background turns black in immersive mode.
    Scaffold(
        topBar = {
            val surfaceTitle =
                when {
                    // Titles use the same precedence as the content below, so the bar always names
                    // the surface being shown.
                    webPath != null -> webTitle
                    selectedProduct != null -> "Product details"
                    showSaved -> "Saved"
                    destination == Destination.Basket -> "Your basket"
                    destination == Destination.Orders -> "Your orders"
                    else -> destination.label
                }
            if (!feedSurface) TopAppBar(
                title = { Text(surfaceTitle) },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            if (webPath == null && selectedProduct == null) selectedProductId = null
                            when {
                                // Duplicates the BackHandler logic; a change to one must be made
                                // in the other.
                                webPath != null -> closeWeb()
                                selectedProduct != null -> selectedProductId = null
                                showSaved -> showSaved = false
                                else -> destination = Destination.Home
                            }
                        },
                        content = {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back",
                            )
                        },
                    )
                },
                actions = {
                    if (webPath == null && destination != Destination.Account) {
                        // The refresh action is hidden on web pages and on the Account tab.
                        IconButton(
                            onClick = model::refresh,
                            content = {
                                Icon(
                                    Icons.Filled.Refresh,
                                    contentDescription = "Refresh",
                                )
                            },
                        )
                    }
                },
            )
        },
        bottomBar = {
            if (!feedSurface && webPath == null && selectedProduct == null && !showSaved) {
                NavigationBar(containerColor = Paper) {
                    // One item for each Destination entry, in declaration order.
                    Destination.entries.forEach { item ->
                        NavigationBarItem(
                            selected = destination == item,
                            onClick = { destination = item },
                            icon = { Icon(item.icon, contentDescription = null) },
                            label = { Text(item.label) },
                        )
                    }
                }
            }
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        },
        containerColor = if (immersive) Color.Black else MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { contentPadding ->
        Box(Modifier.fillMaxSize().padding(contentPadding)) {
            // Content precedence: web page, product page, saved list, then the current tab, with
            // Home as the fallback.
            when {
                webPath != null ->
                    key(model.server, webPath) {
                        // The key recreates the page when the server or path changes. The !! is
                        // needed because a delegated var cannot be smart-cast, and this branch
                        // only runs when webPath is non-null.
                        StorePage(webPath!!, model.server, openExternal)
                    }
                selectedProduct != null ->
                    key(selectedProduct.id) {
                        // Keyed by product id, so opening a different product starts a fresh
                        // detail page instead of reusing the previous one's state.
                        ProductDetail(
                            product = selectedProduct,
                            initialColor = selectedColor,
                            saved = model.saved.contains(selectedProduct.id),
                            onToggleSaved = model::toggleSaved,
                            onBuy = openOptions,
                            server = model.server,
                        )
                    }
                showSaved -> {
                    // The server is part of the state key, so each server keeps its own saved-list
                    // state.
                    stateHolder.SaveableStateProvider("saved:${model.server}") {
                        DiscoverScreen(
                            state = model.catalog,
                            saved = model.saved,
                            savedOnly = true,
                            onRetry = model::refresh,
                            onOpen = openProduct,
                            onToggleSaved = model::toggleSaved,
                            onRequestAccess = { openWeb("/site-access", "Preview access") },
                        )
                    }
                }
                // Changing the server goes through connectServer; the saved list and web pages
                // open as overlays from here.
                destination == Destination.Account ->
                    AccountScreen(
                        server = model.server,
                        onServerChange = model::connectServer,
                        onOpenSaved = { showSaved = true },
                        onOpenWeb = ::openWeb,
                    )
                destination == Destination.Basket ->
                    BasketScreen(
                        model = model,
                        // Checkout asks for sign-in first when no one is signed in.
                        onCheckout = ::checkout,
                    )
                destination == Destination.Orders -> {
                    // onDispose runs when the Orders tab leaves composition or the server changes,
                    // so the app data is refreshed after the orders page may have changed it.
                    DisposableEffect(model.server) { onDispose { model.refresh() } }
                    StorePage(
                        path = "/orders",
                        server = model.server,
                        openExternal = openExternal,
                    )
                }
                destination == Destination.Search -> {
                    // Same per-server keying as the saved list, but with a separate key, so search
                    // and saved state stay independent.
                    stateHolder.SaveableStateProvider("search:${model.server}") {
                        DiscoverScreen(
                            state = model.catalog,
                            saved = model.saved,
                            savedOnly = false,
                            onRetry = model::refresh,
                            onOpen = openProduct,
                            onToggleSaved = model::toggleSaved,
                            onRequestAccess = { openWeb("/site-access", "Preview access") },
                        )
                    }
                }
                else ->
                    when (val state = model.catalog) {
                        // Home tab: its view follows the catalog state directly.
                        CatalogState.Loading -> LoadingState("Finding product videos…")
                        is CatalogState.Error -> {
                            Column {
                                CatalogError(
                                    requiresSignIn = state.accessRequired,
                                    onRetry = model::refresh,
                                    onSignIn = { openWeb("/site-access", "Preview access") },
                                )
                                // Gives the error view a route to Account, where the server can be
                                // changed.
                                TextButton(
                                    onClick = { destination = Destination.Account },
                                    content = { Text("Account") },
                                )
                            }
                        }
                        is CatalogState.Ready ->
                            VideoFeed(
                                products = state.products,
                                saved = model.saved,
                                toggleSaved = model::toggleSaved,
                                open = openProduct,
                                browse = { destination = Destination.Search },
                                account = { destination = Destination.Account },
                                addToCart = { product, color ->
                                    val options = product.purchaseOptions(color)
                                    if (options.size == 1) {
                                        // With exactly one purchase option, one unit is added
                                        // straight away. Zero or several options open the options
                                        // sheet instead.
                                        model.changeCart(product, options.single(), 1)
                                    } else {
                                        openOptions(product, color)
                                    }
                                },
                                showCart = openCart,
                                share = share,
                                follow = { product, _ ->
                                    if (model.viewer == null) {
                                        // Unlike checkout, there is no resume after sign-in; the
                                        // user must follow again.
                                        openWeb("/login", "Sign in to follow")
                                    } else {
                                        model.toggleFollow(product)
                                    }
                                },
                                removeFromCart = { product, color ->
                                    val skus = product.purchaseOptions(color).map { it.sku }.toSet()
                                    model.cart.lastOrNull {
                                        // Picks the most recently added cart line for this product
                                        // whose variant matches one of the color's SKUs, and
                                        // removes one unit. If nothing matches, it does nothing.
                                        it.productID == product.id && it.variant in skus
                                    }?.let {
                                        model.changeCart(it, -1)
                                    }
                                },
                                cart = model.cart,
                                following = model.following.filterValues { it }.keys,
                                followingBusy = model.followingBusy,
                                viewer = model.viewer,
                                cartQuantity = model.cart.sumOf { it.quantity },
                                cartBusy = model.cartBusy,
                                server = model.server,
                            )
                    }
            }
        }
    }

    // Product options or the basket, shown in a bottom sheet.
    if (optionProduct != null || cartSheetOpen) {
        // Dismissing clears both flags, so neither sheet reopens.
        ModalBottomSheet(
            onDismissRequest = {
                optionsProductId = null
                cartSheetOpen = false
            },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // The options sheet wins when both are set; openCart clears optionsProductId to switch
            // the same sheet to the basket.
            if (optionProduct != null) {
                ProductOptionsScreen(
                    product = optionProduct,
                    initialColor = optionsColor,
                    model = model,
                    onOpenCart = openCart,
                )
            } else {
                BasketScreen(
                    model = model,
                    onCheckout = ::checkout,
                )
            }
        }
    }

    // Shown while a follow error is set; both dismissing and OK call clearFollowError, which
    // removes the dialog.
    model.followError?.let { message ->
        AlertDialog(
            onDismissRequest = model::clearFollowError,
            confirmButton = {
                TextButton(onClick = model::clearFollowError, content = { Text("OK") })
            },
            title = { Text("Follow failed") },
            text = { Text(message) },
        )
    }
}
