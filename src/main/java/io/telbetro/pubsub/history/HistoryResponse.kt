package io.telbetro.pubsub.history

/**
 * Code is 0 when the response carries no "code" field.
 */
data class HistoryResponse(
    val code: Int,
    val content: HistoryContent,
)
