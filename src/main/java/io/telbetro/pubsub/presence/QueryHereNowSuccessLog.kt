/*
 * Builds the log text for a successful here-now query from the raw JSON response, only when
 * invoked.
 */
package io.telbetro.pubsub.presence

import kotlinx.serialization.json.JsonObject

internal class QueryHereNowSuccessLog(private val response: JsonObject) : (() -> String) {
    val message: String
        get() {
            return "queryHereNow successfully:$response"
        }

    override fun invoke(): String {
        return message
    }
}
