/*
 * Holds cart rows plus adjustment messages; notice joins the messages, or is null when they are
 * blank.
 */
package ai.evvivio.app

internal data class CartSnapshot(val items: List<CartRow>, val adjustments: List<String>) {
    val notice get() = adjustments.joinToString(" ").ifBlank { null }
}
