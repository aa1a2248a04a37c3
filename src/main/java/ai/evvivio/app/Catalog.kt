/*
 * Fetches the catalog through StoreApi, maps the response status to an exception or a decoded
 * CatalogSnapshot, and builds Product values from the JSON. Every media path passes through
 * storeUrl, which keeps only URLs on the origin normalized by validatedServer, so assets on other
 * hosts are dropped. Duplicates are removed by product id, color code and variant sku, keeping the
 * first of each. The helpers at the end format minor-unit prices, read cookies for store URLs and
 * read JSON arrays and optional strings.
 */
package ai.evvivio.app

import ai.evvivio.catalog.CatalogRules
import android.webkit.CookieManager
import java.io.IOException
import java.math.BigDecimal
import java.net.URI
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Default server for decode and storeUrl when no server is passed.
 */
const val STORE_ORIGIN = "https://shop.example"
const val STORE_URL = "https://shop.example/"

object Catalog {
    /**
     * 401 and 403 are checked before the generic non-200 test, so access refusals surface as
     * CatalogAccessException instead of the plain IOException.
     */
    fun load(server: String): CatalogSnapshot {
        val response = StoreApi(server).request(CatalogRules.catalogPath)
        if (response.status in listOf(401, 403)) {
            throw CatalogAccessException()
        }
        if (response.status != 200) {
            throw IOException("The catalog request failed.")
        }
        return decodeSnapshot(response.json, server)
    }

    /**
     * Wraps decodeSnapshot for raw JSON text, dropping viewer and csrf.
     */
    fun decode(json: String, server: String = STORE_ORIGIN): List<Product> {
        return decodeSnapshot(JSONObject(json), server).products
    }

    fun decodeSnapshot(response: JSONObject, server: String): CatalogSnapshot {
        // getBoolean also throws JSONException when "success" is missing or not a boolean.
        if (!response.getBoolean("success")) {
            throw IOException("Catalog unavailable.")
        }
        // Local http servers are accepted here, and the normalized value is what media URLs are
        // checked against and what each Product stores.
        val store = validatedServer(server, true) ?: throw IOException("Invalid Shopwell server.")
        val products = response.getJSONArray("products").objects().map { item ->
            val seller = item.optJSONObject("seller")?.let { sellerJson ->
                Seller(
                    sellerJson.optString("id"),
                    sellerJson.optString("name"),
                    sellerJson.optBoolean("isFollowing"),
                    sellerJson.optBoolean("canFollow")
                )
            }
            // Product-level price and stock come from the item itself; getLong and getInt throw if
            // they are missing.
            val defaultMedia = item.media(store)
            val colors = item.optJSONArray("colorSlides").objects().map { color ->
                ProductColor(
                    color.getString("code"),
                    color.getString("label"),
                    color.media(store),
                    color.optString("sku")
                )
            }.distinctBy { it.code }
            val variants = item.optJSONArray("variants").objects().map { variant ->
                ProductOption(
                    variant.getString("sku"),
                    variant.getString("title"),
                    variant.getLong("priceMinor"),
                    variant.getInt("stock"),
                    variant.optString("sizeLabel"),
                    variant.optString("colorCode"),
                    variant.optString("colorLabel")
                )
            }.distinctBy { it.sku }
            // The seller name is flattened to a string, empty when there is no seller object,
            // while the full Seller is kept as sellerInfo.
            Product(
                id = item.getString("id"),
                slug = item.getString("slug"),
                title = item.getString("title"),
                category = item.optString("category"),
                seller = seller?.name.orEmpty(),
                caption = item.optString("caption"),
                description = item.optString("description"),
                currency = item.getString("currency"),
                shipping = item.optString("shipping"),
                returns = item.optString("returns"),
                defaultMedia = defaultMedia,
                activeColorCode = item.optString("activeColorCode"),
                colors = colors,
                sku = item.stringOrNull("sku").orEmpty(),
                variants = variants,
                sellerInfo = seller,
                rating = item.optDouble("rating", 0.0),
                reviewCount = item.optInt("reviewCount"),
                server = store
            )
        }.distinctBy { it.id }
        // viewer and csrf become null when absent, JSON null or empty.
        return CatalogSnapshot(products, response.stringOrNull("viewer"), response.stringOrNull("csrf"))
    }

    /**
     * Image paths that storeUrl rejects are silently dropped, so imageUrls can be shorter than
     * imagePaths; an empty entry gives no URL because "" is not absolute.
     */
    private fun JSONObject.media(server: String): ProductMedia {
        val images = optJSONArray("imagePaths")
        return ProductMedia(
            priceMinor = getLong("priceMinor"),
            stock = getInt("stock"),
            imageUrls = images?.let { array ->
                (0 until array.length()).mapNotNull { storeUrl(array.optString(it), server) }
            }.orEmpty(),
            videoUrl = stringOrNull("videoPath")?.let { storeUrl(it, server) }
        )
    }
}

// Normalizes a server address to scheme://host[:port]; plain http is only allowed for local hosts.
fun validatedServer(text: String, allowLocal: Boolean = false): String? {
    val uri = runCatching { URI(text.trim()) }.getOrNull() ?: return null
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
    // Brackets are stripped because URI.host returns IPv6 literals as "[::1]".
    val local = host.removeSurrounding("[", "]") in setOf("localhost", "127.0.0.1", "::1", "10.0.2.2")
    if (scheme != "https" && !(allowLocal && scheme == "http" && local)) {
        return null
    }
    if (uri.userInfo != null || uri.query != null || uri.fragment != null || uri.rawPath !in listOf("", "/")) {
        return null
    }
    if (uri.port != -1 && uri.port !in 1..65535) {
        return null
    }
    val port = if ((scheme == "https" && uri.port == 443) || (scheme == "http" && uri.port == 80)) -1 else uri.port
    return URI(scheme, null, host, port, null, null, null).toASCIIString()
}

// Resolves a store path or absolute URL, accepting it only if it stays on the given server's origin.
fun storeUrl(path: String, server: String = STORE_ORIGIN): String? {
    val base = validatedServer(server, true) ?: return null
    // Backslashes and any character below a space are refused outright.
    if (path.any { it == '\\' || it < ' ' }) {
        return null
    }
    // Scheme-relative paths such as "//cdn.example/a.jpg" are refused, not resolved.
    if (path.startsWith("//")) {
        return null
    }
    val uri = runCatching {
        if (path.startsWith("/")) URI(base + path) else URI(path).takeIf { it.isAbsolute }
    }.getOrNull() ?: return null
    val origin = URI(base)
    return if (uri.userInfo == null && uri.fragment == null &&
        uri.scheme == origin.scheme &&
        uri.host.equals(origin.host, ignoreCase = true) &&
        effectivePort(uri) == effectivePort(origin)
    ) {
        uri.toASCIIString()
    } else {
        null
    }
}

/**
 * Only http and https reach this, since storeUrl requires the scheme to equal a validated base.
 */
private fun effectivePort(uri: URI): Int {
    if (uri.port != -1) return uri.port
    return if (uri.scheme == "https") 443 else 80
}

/**
 * Returns null for URLs off the server's origin without asking CookieManager.
 */
fun storeCookies(url: String, server: String): String? {
    val target = storeUrl(url, server) ?: return null
    return CookieManager.getInstance().getCookie(target)
}

fun formatPrice(priceMinor: Long, currencyCode: String): String {
    // The point always moves two places: 1999 gives 19.99.
    val amount = BigDecimal.valueOf(priceMinor).movePointLeft(2)
    // An unknown currency code makes Currency.getInstance throw, so the result falls back to text
    // like "XYZ 19.99"; otherwise the default locale's currency format is used.
    return runCatching {
        NumberFormat.getCurrencyInstance().apply {
            currency = Currency.getInstance(currencyCode)
        }.format(amount)
    }.getOrElse { "$currencyCode $amount" }
}

/**
 * A null array gives an empty list; an element that is not an object makes getJSONObject throw.
 */
fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    return (0 until length()).map { getJSONObject(it) }
}

fun JSONObject.stringOrNull(key: String): String? {
    // isNull is true for both a missing key and JSON null, and empty text is turned into null as
    // well.
    if (isNull(key)) return null
    return optString(key).takeIf { it.isNotEmpty() }
}
