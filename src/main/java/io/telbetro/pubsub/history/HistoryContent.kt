/*
 * Holds the list of messages returned by one channel history query.
 */
package io.telbetro.pubsub.history

data class HistoryContent(
    val messages: List<HistoryMessage>,
)
