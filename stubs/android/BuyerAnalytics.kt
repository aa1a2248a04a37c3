// Stand-in for the outside buyer analytics service, which is not part of this app: it only logs
// each event.
package ai.evvivio.app

import android.util.Log

class BuyerAnalyticsItem(private val productId: String, private val colorCode: String) {
    fun buyerAnalyticsEvent(event: String, source: String) {
        Log.i("BuyerAnalytics", "$event from $source: product $productId, colour $colorCode")
    }
}

fun Product.analyticsItem(colorCode: String) = BuyerAnalyticsItem(id, colorCode)
