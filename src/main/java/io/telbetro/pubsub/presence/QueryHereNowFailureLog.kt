/*
 * Builds the log text for a failed here-now query from the stored error response, and only when
 * invoked.
 */
package io.telbetro.pubsub.presence

import io.telbetro.connect.request.Request

internal class QueryHereNowFailureLog(private val error: Request.Response<Any?>) : (() -> String) {
    val message: String
        get() {
            return "queryHereNow onFailed:$error"
        }

    override fun invoke(): String {
        return message
    }
}
