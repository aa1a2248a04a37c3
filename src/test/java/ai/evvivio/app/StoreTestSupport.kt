/*
 * Shared support for UI tests. StoreAppTest pairs a store process with a compose rule for
 * MainActivity, and RuleChain starts the store before the activity and stops it afterwards.
 * Extension functions find nodes by visible text, content description or text field, the way a
 * user would. StoreServer also lets a test act on the store directly, sharing cookies with the app
 * through the WebView CookieManager.
 */
package ai.evvivio.app

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/** The app as a user drives it, against its own stand-in store. */
abstract class StoreAppTest {
    val store = StoreServer()
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(store).around(compose)
}

/** The stand-in store (stubs/store.py) on this machine, one per test. */
class StoreServer(private val previewCode: String? = null, val port: Int = freePort()) : ExternalResource() {
    private var process: Process? = null
    val url get() = "http://127.0.0.1:$port"

    public override fun before() {
        // Robolectric makes a new Application for each test, but androidx keeps the first one in
        // a static view model factory: dropping it gives each test's view model its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // The script path is relative, so tests must run from the project root with python3 on the
        // path.
        val command = mutableListOf("python3", "stubs/store.py", "--port", "$port")
        if (previewCode != null) command += listOf("--preview-code", previewCode)
        val started = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        process = started
        // Blocks until the script prints its first line. End of stream gives null, which check
        // turns into a failure.
        val line = started.inputStream.bufferedReader().readLine()
        check(line?.startsWith("store listening") == true) { "the store did not start: $line" }
    }

    public override fun after() {
        process?.destroy()
        process?.waitFor(5, TimeUnit.SECONDS)
    }

    /** Posts a form the way the store's web pages do and hands its cookies to the app's WebView store. */
    fun postForm(path: String, form: String): Int {
        val connection = URI(url + path).toURL().openConnection() as HttpURLConnection
        // Redirects are not followed, so the form response's own status is returned and its own
        // Set-Cookie headers are stored.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.doOutput = true
        // Sends whatever cookies the WebView holds for this origin, so a form can continue a
        // session started in the app.
        CookieManager.getInstance().getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
        connection.outputStream.use { it.write(form.toByteArray()) }
        val status = connection.responseCode
        connection.headerFields["Set-Cookie"].orEmpty().forEach { CookieManager.getInstance().setCookie(url, it) }
        connection.disconnect()
        return status
    }

    fun signIn(name: String = "ada", password: String = "ada-pass") = postForm("/login", "name=$name&password=$password")

    fun get(path: String): String {
        val connection = URI(url + path).toURL().openConnection() as HttpURLConnection
        CookieManager.getInstance().getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
        // HttpURLConnection throws when reading the body of an error status, so a failed request
        // fails the test.
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    companion object {
        /**
         * Binding port 0 lets the system pick a free port, which is released for the store to
         * bind.
         */
        fun freePort() = ServerSocket(0).use { it.localPort }
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 15_000) {
    // Matches exact text unless substring is set. The wait succeeds as soon as any node shows the
    // text and fails after the timeout.
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}

fun ComposeTestRule.click(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    onAllNodesWithText(text, substring).onFirst().performClick()
}

/**
 * Unlike click, tap does not wait for the node. Exactly one node must already carry the
 * description, or the lookup fails.
 */
fun ComposeTestRule.tap(description: String) {
    onNodeWithContentDescription(description).performClick()
    waitForIdle()
}

fun ComposeTestRule.clickOn(matcher: SemanticsMatcher, timeout: Long = 15_000) {
    waitUntil(timeout) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(matcher).onFirst().performClick()
}

/** Account, Server address, Connect to server, then the tab [then] (Home by default): what a user does. */
fun ComposeTestRule.connectTo(url: String, then: String = "Home") {
    click("Account")
    // The first text field on the Account screen is taken to be the server address field.
    clickOn(hasSetTextAction())
    onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(url)
    click("Connect to server")
    clickOn(hasText(then))
}

/**
 * Returns the CatalogViewModel from the activity's ViewModelStore. It creates a new one only if
 * the app has not made one yet.
 */
val AndroidComposeTestRule<*, out ComponentActivity>.model get() = ViewModelProvider(activity)[CatalogViewModel::class.java]

/** The WebView of the store page on screen. */
fun AndroidComposeTestRule<*, out ComponentActivity>.webView(): WebView {
    // Depth-first search of the view tree that returns the first WebView found, or null.
    fun find(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    // The !! below runs only after the wait has seen a WebView attached to the window.
    waitUntil(15_000) { find(activity.window.decorView) != null }
    return find(activity.window.decorView)!!
}
