/*
 * Price in minor units, stock count, images and an optional video.
 */
package ai.evvivio.app

data class ProductMedia(
    val priceMinor: Long,
    val stock: Int,
    val imageUrls: List<String>,
    val videoUrl: String?,
)
