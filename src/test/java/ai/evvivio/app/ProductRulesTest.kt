/*
 * Checks how Catalog.decodeSnapshot turns store JSON into products. It covers viewer, media URLs
 * resolved against the server, per-colour slides, and which colour the feed shows. purchaseOptions
 * follows the selected colour, and variants are filtered by colour code.
 */
package ai.evvivio.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProductRulesTest {
    @Test
    fun decodedColoursDriveMediaOptionsAndFeedColour() {
        val snapshot = Catalog.decodeSnapshot(
            JSONObject(
                """{"success":true,"viewer":"","products":[
                {"id":"1","slug":"a","title":"A","currency":"EUR","priceMinor":100,"stock":1,"sku":"a","activeColorCode":"red",
                 "imagePaths":["/m/a.png","https://other.example/a.png","//other.example/b.png"],
                 "colorSlides":[{"code":"red","label":"Red","priceMinor":100,"stock":1,"sku":"a-red","videoPath":null},
                  {"code":"blue","label":"Blue","priceMinor":150,"stock":2,"sku":"a-blue","videoPath":"/m/b.mp4"}]},
                {"id":"2","slug":"b","title":"B","currency":"EUR","priceMinor":5,"stock":3,
                 "variants":[{"sku":"b-x","title":"X","priceMinor":5,"stock":3,"colorCode":"x"}]}]}""",
            ),
            "http://127.0.0.1:8000/",
        )
        // An empty viewer string decodes to null.
        assertNull(snapshot.viewer)
        val (a, b) = snapshot.products
        // Only the relative path survives. The absolute and protocol-relative links to another
        // host are dropped.
        assertEquals(listOf("http://127.0.0.1:8000/m/a.png"), a.defaultMedia.imageUrls)
        assertEquals(listOf(null, "http://127.0.0.1:8000/m/b.mp4"), a.colors.map { it.media.videoUrl })
        // The feed picks blue, the colour with a video, over the active red. An unknown code falls
        // back to the active colour.
        assertEquals("blue", a.feedColorCode())
        assertEquals("red", a.color("green")?.code)
        // Without variants the lone option follows the chosen colour's sku, price and stock.
        assertEquals(listOf("a-red" to 100L), a.selectingColor("red").purchaseOptions().map { it.sku to it.priceMinor })
        val blue = a.selectingColor("blue").purchaseOptions().single()
        assertEquals(listOf("a-blue", 150L, 2), listOf(blue.sku, blue.priceMinor, blue.stock))
        // An empty colour code keeps all variants. A code no variant has leaves none.
        assertEquals(listOf("b-x"), b.purchaseOptions("").map { it.sku })
        assertEquals(emptyList<ProductOption>(), b.purchaseOptions("y"))
    }
}
