/*
 * Holds the channel, optional member limit, and success and failure callbacks for a here-now
 * query; the shorter constructor leaves limit null.
 */
package io.telbetro.pubsub.presence

import io.telbetro.GResult

data class HereNowOptions(
    val channel: String,
    val limit: Int? = null,
    val onSuccess: (HereNowResponse) -> Unit,
    val onFailed: (GResult<*>) -> Unit
) {
    constructor(
        channel: String,
        onSuccess: (HereNowResponse) -> Unit,
        onFailed: (GResult<*>) -> Unit
    ) : this(channel, null, onSuccess, onFailed)
}
