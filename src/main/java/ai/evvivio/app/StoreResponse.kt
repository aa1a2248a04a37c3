/*
 * HTTP status code paired with the reply's parsed JSON body.
 */
package ai.evvivio.app

import org.json.JSONObject

internal data class StoreResponse(val status: Int, val json: JSONObject)
