/*
 * Shows a store page inside an embedded WebView and decides, for each navigation, whether to load
 * it in place, pass it to openExternal, or drop it. StorePage builds one WebView per resolved url
 * and feeds the client callbacks into Compose state for the progress bar, the error screen and
 * back handling. Navigation history moves through a saveable state holder: the saver asks the live
 * view for its state, and when the view is released its history is copied into that holder before
 * the view is destroyed.
 */
package ai.evvivio.app

import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.net.URI

// Prefers the live WebView's own state; falls back to the history saved when the view was released.
private val StoreWebStateSaver = Saver<StoreWebState, Bundle>(
    save = { state ->
        Bundle().also { bundle ->
            if (state.view?.saveState(bundle) == null) bundle.putAll(state.history)
        }
    },
    restore = { StoreWebState(it) },
)

fun webDestination(target: String, server: String, mainFrame: Boolean): WebDestination {
    if (target == "about:blank") return WebDestination.Embedded
    if (target.any { it == '\\' || it < ' ' }) return WebDestination.Blocked
    val uri = runCatching { URI(target) }.getOrNull() ?: return WebDestination.Blocked
    if (uri.userInfo != null || uri.host.isNullOrBlank()) return WebDestination.Blocked
    // The multi-part URI constructor quotes illegal characters, and toASCIIString encodes
    // non-ASCII ones, so storeUrl sees one normalized form.
    val canonical = URI(uri.scheme, null, uri.host, uri.port, uri.path, uri.query, null)
        .toASCIIString()
    if (storeUrl(canonical, server) != null) return WebDestination.Embedded
    return if (uri.scheme == "https") {
        if (mainFrame) WebDestination.External else WebDestination.Embedded
    } else {
        WebDestination.Blocked
    }
}

@Composable
fun StorePage(path: String, server: String, openExternal: (String) -> Unit) {
    val context = LocalContext.current
    val url = storeUrl(path, server)
    if (url == null) {
        EmptyState("Set your server address in Account to connect to Zevk.")
        return
    }

    // Keyed by url, so a different url starts with empty history instead of restoring the previous
    // page's.
    val state = rememberSaveable(url, saver = StoreWebStateSaver) { StoreWebState() }
    val loading = remember(url) { mutableStateOf(true) }
    val failed = remember(url) { mutableStateOf(false) }
    val canGoBack = remember(url) { mutableStateOf(false) }
    // Registering the view in state lets the saver read live navigation history while the view is
    // attached.
    val webView = remember(url) {
        WebView(context).apply {
            state.view = this
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.mediaPlaybackRequiresUserGesture = true
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Returning false lets the WebView load the request, and returning true
                    // cancels it.
                    return when (webDestination(request.url.toString(), server, request.isForMainFrame)) {
                        WebDestination.Embedded -> false
                        WebDestination.External -> {
                            openExternal(request.url.toString())
                            true
                        }
                        WebDestination.Blocked -> true
                    }
                }
                override fun onPageStarted(view: WebView, pageUrl: String?, favicon: Bitmap?) {
                    loading.value = true
                    failed.value = false
                    // Refreshed on every start and finish so BackHandler follows the WebView's own
                    // history.
                    canGoBack.value = view.canGoBack()
                }
                override fun onPageFinished(view: WebView, pageUrl: String?) {
                    loading.value = false
                    canGoBack.value = view.canGoBack()
                    // Writes cookies to storage after each page so a session outlives the view.
                    CookieManager.getInstance().flush()
                }
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Failed subresources such as images or iframes are ignored, so only the page
                    // itself raises the error screen.
                    if (request.isForMainFrame) {
                        loading.value = false
                        failed.value = true
                    }
                }
            }
            // restoreState returns null when the bundle holds no history, and only then is the
            // root url loaded.
            if (restoreState(state.history) == null) loadUrl(url)
        }
    }
    // While the WebView cannot go back, the handler is disabled and back goes to the system.
    BackHandler(enabled = canGoBack.value, onBack = { webView.goBack() })

    Box(Modifier.fillMaxSize()) {
        AndroidView(
            factory = { webView },
            modifier = Modifier.fillMaxSize(),
            onRelease = {
                it.saveState(state.history)
                it.stopLoading()
                CookieManager.getInstance().flush()
                if (state.view === it) state.view = null
                it.destroy()
            },
        )
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
        if (failed.value) Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(28.dp)) {
                Text("Couldn’t connect", style = MaterialTheme.typography.headlineSmall)
                Text("Check your connection and server address.", Modifier.padding(vertical = 16.dp))
                // Retry reloads the root url rather than the page that failed.
                Button({ failed.value = false; webView.loadUrl(url) }) { Text("Retry") }
            }
        }
    }
}
