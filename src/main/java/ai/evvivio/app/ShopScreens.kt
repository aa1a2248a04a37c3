/*
 * Builds the storefront's Compose screens: the discover grid with search and category chips, the
 * product card and product page, the options sheet, the basket, and the account page. Catalog data
 * arrives as CatalogState and the CatalogViewModel, and every user action leaves through a
 * callback or a model call such as changeCart, so these functions hold no shopping state of their
 * own. Small UI state, such as the search text, the chosen category, the chosen colour and the
 * server field, is kept with rememberSaveable and survives recreation. Fixed labels and slot
 * contents are top-level composable lambdas, so every screen reuses the same instances.
 */
package ai.evvivio.app

import ai.evvivio.catalog.CatalogRules
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Marks the first chip and turns off category filtering when it is chosen; it is also the starting
 * value of the saved category.
 */
private const val AllCategories = "All"

/**
 * Fills all the space it is given and centres the spinner and the text as one group, 16dp apart.
 */
@Composable
fun LoadingState(text: String) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = Accent)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Fills only the width, so it can sit in a grid line or a sheet column without taking the full
 * height.
 */
@Composable
fun EmptyState(text: String) {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

// A refused catalog offers the preview-access page; every failure can be tried again.
@Composable
fun CatalogError(requiresSignIn: Boolean, onRetry: () -> Unit, onSignIn: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            if (requiresSignIn) "This store is in preview" else "Couldn’t load the catalog",
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            if (requiresSignIn) "Unlock the preview to see its products." else "Check your connection and server address.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The unlock button appears only for a refused catalog; Try again is shown in both
            // cases.
            if (requiresSignIn) Button(onClick = onSignIn, content = unlockLabel)
            OutlinedButton(onClick = onRetry, content = tryAgainLabel)
        }
    }
}

/**
 * Reads the chip chosen through DiscoverChipSelect, which writes the same state object.
 */
internal fun discoverCategory(categoryState: MutableState<String>): String = categoryState.value

/**
 * Returns a label slot that shows the category name as it stands.
 */
internal fun DiscoverChipLabel(item: String): @Composable () -> Unit = { Text(item) }

// Search, or the saved list when savedOnly: a search field, category chips and a product grid.
@Composable
fun DiscoverScreen(
    state: CatalogState,
    saved: Set<String>,
    savedOnly: Boolean,
    onRetry: () -> Unit,
    onOpen: (Product, String) -> Unit,
    onToggleSaved: (String) -> Unit,
    onRequestAccess: () -> Unit,
) {
    // The search text survives configuration changes and, under the per-server state holders in
    // ZevkApp, returning to the screen.
    var search by rememberSaveable { mutableStateOf("") }
    // Kept as the MutableState object rather than a delegate, so the chip content can write to it
    // directly.
    val category = rememberSaveable { mutableStateOf(AllCategories) }
    // Makes an item cover every column of its line, however many columns the adaptive grid picks.
    val fullLine: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    // Fits as many columns of at least 160dp as the width allows. On a 400dp wide screen, 16dp of
    // padding on each side leaves 368dp, and (368 + 12) / (160 + 12) rounds down to 2 columns.
    LazyVerticalGrid(
        GridCells.Adaptive(160.dp),
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The tagline appears only in search, never in the saved list.
        if (!savedOnly) item(span = fullLine, content = taglineItem)
        // The search field is a grid item, so it scrolls away with the products and stays above
        // them in every catalog state.
        item(span = fullLine) {
            OutlinedTextField(
                search,
                { search = it },
                Modifier.fillMaxWidth(),
                placeholder = searchPlaceholder,
                leadingIcon = searchIcon,
                singleLine = true,
            )
        }
        // Only the items after the search field depend on the catalog state, so typed text is kept
        // while loading or on error.
        when (state) {
            CatalogState.Loading -> item(span = fullLine, content = loadingItem)
            is CatalogState.Error -> item(span = fullLine) { CatalogError(state.accessRequired, onRetry, onRequestAccess) }
            is CatalogState.Ready -> {
                // In the saved list only products whose id is in saved remain, and the chips are
                // built from this narrowed list, so they name only the categories of saved
                // products.
                val products = state.products.filter { !savedOnly || it.id in saved }
                // Blank categories are dropped and repeats keep their first position after "All".
                // For example, Home, blank, Toys, Home gives All, Home, Toys.
                val categories = listOf(AllCategories) + products.map { it.category }.filter { it.isNotBlank() }.distinct()
                item(span = fullLine) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One chip per category index. The chip content gets the shared category
                        // state so that tapping a chip changes the filter.
                        items(
                            categories.size,
                            DiscoverChipKey({ it }, categories),
                            DiscoverChipContentType(DiscoverChipNullKey, categories),
                        ) { DiscoverChipContent(categories, category)(this, it) }
                    }
                }
                // The chosen category is saved separately from the list, so it can name a category
                // that no longer appears. The grid then shows only the empty message until another
                // chip is picked.
                val chosen = discoverCategory(category)
                // A product must pass both the category test and the search. The search text is
                // trimmed and checked against the title, category, seller and caption joined with
                // spaces.
                val shown = products.filter { product ->
                    (chosen == AllCategories || product.category == chosen) &&
                        CatalogRules.matchesSearch(search.trim(), listOf(product.title, product.category, product.seller, product.caption).joinToString(" "))
                }
                // The message stays above the grid, which then has no product items.
                if (shown.isEmpty()) {
                    item(span = fullLine) {
                        // "Nothing saved yet." shows only when the saved list itself is empty. A
                        // saved list with products that all fail the filters gets the search
                        // message instead.
                        EmptyState(if (products.isEmpty() && savedOnly) "Nothing saved yet." else "No products match your search.")
                    }
                }
                // The lambdas here give each product its id as key, a one-cell span and the shared
                // content type "product". The last lambda turns a product into its id before
                // calling onToggleSaved.
                items(
                    shown.size,
                    DiscoverItemKey({ it.id }, shown),
                    DiscoverItemSpan({ _, _ -> GridItemSpan(1) }, shown),
                    DiscoverItemContentType({ "product" }, shown),
                ) { DiscoverItemContent(shown, saved, onOpen) { product -> onToggleSaved(product.id) }(this, it) }
            }
        }
    }
}

/**
 * Shows the first image of the product's default media. The 0.8 aspect ratio makes a 160dp wide
 * card image 200dp tall, and Crop fills that box.
 */
@Composable
fun ProductCard(product: Product, saved: Boolean, onOpen: () -> Unit, onToggleSaved: () -> Unit) {
    Card(onClick = onOpen, colors = CardDefaults.cardColors(containerColor = Panel)) {
        Box {
            AsyncImage(
                product.media().imageUrls.firstOrNull(),
                product.title,
                Modifier.fillMaxWidth().aspectRatio(0.8f),
                contentScale = ContentScale.Crop,
            )
            // The heart sits over the top-right corner of the image. Its click is separate from
            // the card's onOpen, and its description names the action it will take.
            IconButton(onClick = onToggleSaved, modifier = Modifier.align(Alignment.TopEnd)) {
                Icon(
                    if (saved) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    if (saved) "Unsave ${product.title}" else "Save ${product.title}",
                    tint = Accent,
                )
            }
        }
        Column(Modifier.padding(12.dp)) {
            Text(product.title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Blank sellers take no line, so cards without a seller are shorter.
            if (product.seller.isNotBlank()) {
                Text(product.seller, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The price comes from the same default media as the card image.
            Text(product.price(product.media()), fontWeight = FontWeight.Bold)
        }
    }
}

// The product page in the chosen colour: media, colours, price, details, save and Buy.
@Composable
fun ProductDetail(
    product: Product,
    initialColor: String,
    saved: Boolean,
    onToggleSaved: (String) -> Unit,
    onBuy: (Product, String) -> Unit,
    server: String,
) {
    // A code that matches one of the product's colours is replaced by that colour's own code; an
    // unknown code is kept as given. The choice is saveable, and ZevkApp keys this page on the
    // product id, so a new product starts from its own initial colour.
    var colorCode by rememberSaveable { mutableStateOf(product.color(initialColor)?.code ?: initialColor) }
    // Color is null when colorCode matches no colour. Media and price still use the code as it is.
    val color = product.color(colorCode)
    val media = product.media(colorCode)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // A video is shown in place of the image whenever the chosen media has one.
        Box(Modifier.fillMaxWidth().aspectRatio(0.8f).background(Ink)) {
            val video = media.videoUrl
            if (video != null) {
                ProductVideoPreview(video, server)
            } else {
                AsyncImage(media.imageUrls.firstOrNull(), product.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // ColorChoices works in labels, so a label is mapped back to the first colour that
            // carries it. An unknown label leaves the colour unchanged.
            ColorChoices(product.colors, color?.label) { label ->
                product.colors.firstOrNull { it.label == label }?.let { colorCode = it.code }
            }
            Text(product.title, style = MaterialTheme.typography.headlineSmall)
            if (product.seller.isNotBlank()) Text(product.seller, color = Accent, fontWeight = FontWeight.Bold)
            Text(product.price(media), style = MaterialTheme.typography.titleLarge)
            // The rating shows only when there are reviews. "%.1f" uses the device locale, so 4.66
            // shows as 4.7, or 4,7 where a comma is the decimal mark.
            if (product.reviewCount > 0) {
                Text("★ ${"%.1f".format(product.rating)} · ${product.reviewCount} reviews", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (product.caption.isNotBlank()) Text(product.caption, style = MaterialTheme.typography.titleMedium)
            if (product.description.isNotBlank()) Text(product.description)
            if (product.shipping.isNotBlank()) Text("Shipping: ${product.shipping}", style = MaterialTheme.typography.bodySmall)
            if (product.returns.isNotBlank()) Text("Returns: ${product.returns}", style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Save sends only the id. Buy sends the colour chosen on this page, which may
                // differ from initialColor.
                OutlinedButton(onClick = { onToggleSaved(product.id) }) { Text(if (saved) "Saved" else "Save") }
                Button(onClick = { onBuy(product, colorCode) }) { Text("Buy") }
            }
        }
    }
}

// The options sheet: each option of the product in the chosen colour with its quantity in the cart.
@Composable
fun ProductOptionsScreen(product: Product, initialColor: String, model: CatalogViewModel, onOpenCart: () -> Unit) {
    // Recomputed only when the product or the initial colour changes, not on every recomposition.
    val selected = remember(product, initialColor) { product.selectingColor(initialColor) }
    // The options depend on the selected colour, so every colour gets its own list.
    val options = selected.purchaseOptions()
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(product.title, style = MaterialTheme.typography.titleLarge)
        selected.color()?.let { Text(it.label, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // A cart error stays above the options until the model clears it.
        model.cartError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The basket button below still appears when there are no options.
        if (options.isEmpty()) EmptyState("No options can be bought right now.")
        // Weight without fill lets the list shrink to its content but never push the basket button
        // off a full-height sheet.
        LazyColumn(Modifier.weight(1f, fill = false)) {
            items(
                options.size,
                ProductOptionsKey(ProductOptionSku, options),
                ProductOptionsContentType(ProductOptionsNullKey, options),
            ) { ProductOptionItem(options, model, selected, options)(this, it) }
        }
        // The basket button is never disabled, even while a cart call is running.
        Button(onClick = onOpenCart, modifier = Modifier.fillMaxWidth()) { Text("View basket") }
    }
}

@Composable
fun QuantityControls(
    qty: Int,
    enabled: Boolean,
    canIncrease: Boolean,
    label: String,
    onIncrease: () -> Unit,
    onDecrease: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Decrease stops at zero, and both buttons are off while enabled is false. The label
        // completes each button's spoken description.
        IconButton(onClick = onDecrease, enabled = enabled && qty > 0) {
            Icon(ZevkIcons.remove, "Remove one $label")
        }
        Text("$qty", Modifier.padding(horizontal = 4.dp))
        IconButton(onClick = onIncrease, enabled = enabled && canIncrease) {
            Icon(Icons.Filled.Add, "Add one $label")
        }
    }
}

@Composable
fun BasketScreen(model: CatalogViewModel, onCheckout: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Notices from the store, such as a line it capped at its stock.
        model.cartError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The busy message covers the moment a reload has emptied the list. Returning early also
        // hides the checkout button for an empty basket.
        if (model.cart.isEmpty()) {
            EmptyState(if (model.cartBusy) "Updating your basket…" else "Your basket is empty.")
            return@Column
        }
        LazyColumn(Modifier.weight(1f, fill = false)) {
            // Lines are keyed by their cart id, so a changed quantity updates its row in place.
            items(model.cart, key = { it.id }) { row ->
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The thumbnail has no description because the title beside it names the line.
                    // Panel shows behind a missing or loading image.
                    AsyncImage(row.image, null, Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)).background(Panel), contentScale = ContentScale.Crop)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(row.title, style = MaterialTheme.typography.titleSmall)
                        row.variantTitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        Text(row.linePrice, fontWeight = FontWeight.Bold)
                        // Only an explicit false counts as unavailable; a null availability shows
                        // no message and does not block adding.
                        if (row.available == false) Text("No longer available", color = MaterialTheme.colorScheme.error)
                    }
                    QuantityControls(
                        qty = row.quantity,
                        enabled = !model.cartBusy,
                        canIncrease = row.available != false && row.quantity < minOf(row.stock, 99),
                        label = listOfNotNull(row.title, row.variantTitle).joinToString(", "),
                        onIncrease = { model.changeCart(row, 1) },
                        onDecrease = { model.changeCart(row, -1) },
                    )
                }
            }
        }
        // Checkout is off while a cart call runs, so it cannot start on a basket that is still
        // changing.
        Button(onClick = onCheckout, modifier = Modifier.fillMaxWidth(), enabled = !model.cartBusy, content = checkoutLabel)
    }
}

@Composable
fun AccountSection(title: String, content: @Composable () -> Unit) {
    // Clipping comes before the background, so the panel colour takes the rounded 20dp corners.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Panel)) {
        // An empty title shows no header, which the about section relies on.
        if (title.isNotEmpty()) {
            Text(title, Modifier.padding(start = 16.dp, top = 14.dp), color = Accent, style = MaterialTheme.typography.titleSmall)
        }
        content()
    }
}

// The store to connect to, the saved list, the store's own pages and the app's version.
@Composable
fun AccountScreen(
    server: String,
    onServerChange: (String) -> Boolean,
    onOpenSaved: () -> Unit,
    onOpenWeb: (String, String) -> Unit,
) {
    // Both values are keyed on server, so a new server resets the field to its address and clears
    // any earlier refusal.
    var address by rememberSaveable(server) { mutableStateOf(server) }
    var refused by rememberSaveable(server) { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            AccountSection("Store") {
                OutlinedTextField(
                    address,
                    { address = it; refused = false },
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    label = serverAddressLabel,
                    singleLine = true,
                    isError = refused,
                    supportingText = if (refused) {
                        { Text("Enter an https address, or an http address on this device.") }
                    } else {
                        null
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                // onServerChange returns whether the address was accepted. A false answer sets
                // refused and shows the supporting text.
                Button(onClick = { refused = !onServerChange(address) }, modifier = Modifier.padding(16.dp), content = connectLabel)
            }
        }
        item {
            AccountSection("Shopping") {
                TextButton(onClick = onOpenSaved, modifier = Modifier.padding(horizontal = 4.dp)) { Text("Saved") }
                // Each link passes a store path and the title for the web page's bar.
                TextButton(onClick = { onOpenWeb("/login", "Sign in") }, modifier = Modifier.padding(horizontal = 4.dp)) { Text("Sign in") }
                TextButton(onClick = { onOpenWeb("/site-access", "Preview access") }, modifier = Modifier.padding(horizontal = 4.dp)) { Text("Preview access") }
            }
        }
        // The about section always comes last and has no header.
        item(content = accountItem)
    }
}

/**
 * Top-level values are created once, so every use shares the same lambda instance. The receiver
 * limits this block to lazy grid item content.
 */
internal val taglineItem: @Composable LazyGridItemScope.() -> Unit = {
      Column(
        Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(24.dp))
          .background(Paper)
          .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // A small bold line with wide 2sp letter spacing, in the accent colour.
        Text("A LITTLE DISCOVERY. A LOT OF JOY.", color = Accent, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        // The explicit line break always splits the headline into two lines. A 43sp line height on
        // 39sp text leaves 4sp of leading.
        Text(
          "Find your\nnext favourite.",
          color = Ink,
          fontSize = 39.sp,
          lineHeight = 43.sp,
          fontFamily = FontFamily.Serif,
        )
        Text("Thoughtful finds. Products in motion. All in one place.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
      }
    }

/**
 * Used as the placeholder of the discover search field.
 */
internal val searchPlaceholder: @Composable () -> Unit = @Composable { Text("Search products and categories") }

/**
 * A null content description means accessibility services do not announce the icon.
 */
internal val searchIcon: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.Search, null) }

/**
 * Lets a loading catalog sit in the grid as one item; DiscoverScreen gives it a full-line span.
 */
internal val loadingItem: @Composable LazyGridItemScope.() -> Unit = @Composable { LoadingState("Finding your next favourite…") }

/**
 * The RowScope receiver matches the content slot of Button.
 */
internal val checkoutLabel: @Composable RowScope.() -> Unit = @Composable { Text("Checkout") }

internal val serverAddressLabel: @Composable () -> Unit = @Composable { Text("Server address") }

internal val connectLabel: @Composable RowScope.() -> Unit = @Composable { Text("Connect to server") }

/**
 * The app name and version are fixed text.
 */
internal val aboutInfo: @Composable () -> Unit = @Composable {
      Text("Storefront for Android", modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
      // There is no top padding here, so the 12dp bottom padding of the line above is the only gap
      // between them.
      Text("Version 1.0.2", modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 14.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }

/**
 * Passes an empty title so the about section shows without a header.
 */
internal val accountItem: @Composable LazyItemScope.() -> Unit = @Composable { AccountSection("", aboutInfo) }

/**
 * The unlock and try-again labels fill the two buttons of CatalogError.
 */
internal val unlockLabel: @Composable RowScope.() -> Unit = @Composable { Text("Unlock preview") }

internal val tryAgainLabel: @Composable RowScope.() -> Unit = @Composable { Text("Try again") }

/**
 * Every server change is accepted and every callback does nothing, so the preview never leaves
 * its screen.
 */
internal val accountScreenPreview: @Composable () -> Unit = @Composable {
      // Uses a sample store address, so the field and section render with content.
      AccountScreen(
        server = "https://storefront.example",
        onServerChange = { true },
        onOpenSaved = {},
        onOpenWeb = { _, _ -> },
      )
    }
