package ai.evvivio.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): the stand-in store with its data, MainActivity in Robolectric,
 * connected the way a user does, and a picture of the screen it then shows in target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start : StoreAppTest() {
    @Test
    fun start() {
        compose.waitForText("Account")
        compose.connectTo(store.url)
        compose.waitForText("Basket", substring = true)
        // Pictures load in the background: give them a moment to arrive before the picture is taken.
        repeat(20) { Thread.sleep(100); compose.waitForIdle() }
        val picture = compose.onRoot().captureToImage().asAndroidBitmap()
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start.png of the app connected to ${store.url}")
    }
}
