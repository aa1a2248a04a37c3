/*
 * Converts cart rows to a stored JSON array string and back; decode passes each stored image
 * through storeUrl with the given server.
 */
package ai.evvivio.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object CartStorage {
    fun encode(rows: List<CartRow>) = JSONArray(rows.map { row ->
        JSONObject().put("id", row.productID).put("title", row.title).put("price", row.price)
            .put("currency", row.currency).put("variant", row.variant)
            .put("variant_title", row.variantTitle ?: JSONObject.NULL).put("quantity", row.quantity)
            .put("stock", row.stock).put("image", row.image ?: JSONObject.NULL)
            .put("available", row.available ?: JSONObject.NULL)
    }).toString()

    /**
     * A missing or mistyped required field throws for the whole array; rows with blank ids or
     * variants, or a quantity outside 1..99, are then dropped, the first row per id is kept, and
     * at most 100 remain.
     */
    @Throws(JSONException::class)
    fun decode(json: String, server: String): List<CartRow> = JSONArray(json).objects().map { row ->
        CartRow(row.getString("id"), row.getString("title"), row.getLong("price"), row.getString("currency"),
            row.getString("variant"), row.stringOrNull("variant_title"), row.getInt("quantity"), row.getInt("stock"),
            row.stringOrNull("image")?.let { storeUrl(it, server) }, if (row.isNull("available")) null else row.getBoolean("available"))
    }.filter { it.productID.isNotBlank() && it.variant.isNotBlank() && it.quantity in 1..99 }.distinctBy { it.id }.take(100)
}
