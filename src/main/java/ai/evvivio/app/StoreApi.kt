/*
 * Sends one JSON request to the store server over HttpURLConnection and returns its status with
 * the parsed JSON body. Cookies are read once at construction for a fixed list of API paths, so a
 * request to any other path carries no Cookie header. A request with a body becomes a POST and
 * needs a non-blank CSRF token.
 */
package ai.evvivio.app

import ai.evvivio.catalog.CatalogRules
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import org.json.JSONException
import org.json.JSONObject

internal class StoreApi(
    private val server: String,
    private val csrf: String? = null,
    cookieReader: (String, String) -> String? = ::storeCookies,
) {
    private val cookies: Map<String, String?>

    init {
        // Cookies are read once per API path when the client is created.
        val paths = listOf(CatalogRules.catalogPath, "/api/cart.php", "/api/seller_follow.php")
        // A path whose URL cannot be built maps to null and is later sent without cookies.
        cookies = paths.associateWith { storeUrl(it, server)?.let { url -> cookieReader(url, server) } }
    }

    @Throws(IOException::class, URISyntaxException::class, JSONException::class)
    fun request(path: String, body: JSONObject? = null): StoreResponse {
        val url = storeUrl(path, server) ?: throw IOException("Invalid Zevk destination.")
        val connection = (URI(url).toURL().openConnection() as HttpURLConnection)
        try {
            connection.apply {
                connectTimeout = 15000
                readTimeout = 20000
                // A 3xx reply is returned to the checks below rather than followed.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "ZevkAndroid/1.0.2")
                cookies[path]?.let { setRequestProperty("Cookie", it) }
                if (body != null) {
                    // The token is checked before anything is written, so a missing token throws
                    // without sending a request.
                    val token = csrf?.takeIf { it.isNotBlank() }
                        ?: throw ShoppingException("Sign in again to update your cart.")
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("X-CSRF-Token", token)
                    doOutput = true
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val status = connection.responseCode
            // Auth failures skip content-type and body parsing; requestCart turns them into a
            // sign-in message.
            if (status == 401 || status == 403) return StoreResponse(status, JSONObject())
            // Parameters are stripped, so "application/json; charset=utf-8" passes.
            val contentType = connection.contentType?.substringBefore(';')?.trim()
            if (contentType != "application/json") throw IOException("Zevk returned an unexpected response.")
            // The error stream can be null, which is reported as an empty response.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val json = stream?.bufferedReader()?.use { JSONObject(it.readText()) }
                ?: throw IOException("Zevk returned an empty response.")
            return StoreResponse(status, json)
        } finally {
            // Runs on every exit, including thrown exceptions.
            connection.disconnect()
        }
    }

    val serverOrigin: String get() = server
}
