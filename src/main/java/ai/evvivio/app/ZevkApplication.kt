/*
 * Supplies the app-wide Coil image loader, built on an OkHttp client configured not to follow
 * plain or HTTPS redirects when loading images.
 */
package ai.evvivio.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import okhttp3.OkHttpClient

class ZevkApplication : Application(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient {
                OkHttpClient.Builder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build()
            }
            .build()
}
