/*
 * Holds an optional WebView and a Bundle, empty by default.
 */
package ai.evvivio.app

import android.os.Bundle
import android.webkit.WebView

internal class StoreWebState(val history: Bundle = Bundle()) {
    var view: WebView? = null
}
