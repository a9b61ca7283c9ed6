/*
 * Parameters and callbacks for one history query; start, end and limit default to null, and any
 * that stay null are left out of the request.
 */
package io.telbetro.pubsub.history

import io.telbetro.GResult

data class HistoryOptions(
    val channel: String,
    val start: Long? = null,
    val end: Long? = null,
    val limit: Int? = null,
    val onSuccess: (HistoryResponse) -> Unit,
    val onFailed: (GResult<*>) -> Unit,
) {
    /**
     * Shortcut with no start, end or limit, so only the channel is sent.
     */
    constructor(
        channel: String,
        onSuccess: (HistoryResponse) -> Unit,
        onFailed: (GResult<*>) -> Unit
    ) : this(
        channel = channel,
        start = null,
        end = null,
        limit = null,
        onSuccess = onSuccess,
        onFailed = onFailed,
    )

    /**
     * Shortcut that sets only a limit and leaves start and end null.
     */
    constructor(
        channel: String,
        limit: Int,
        onSuccess: (HistoryResponse) -> Unit,
        onFailed: (GResult<*>) -> Unit
    ) : this(
        channel = channel,
        start = null,
        end = null,
        limit = limit,
        onSuccess = onSuccess,
        onFailed = onFailed,
    )
}
