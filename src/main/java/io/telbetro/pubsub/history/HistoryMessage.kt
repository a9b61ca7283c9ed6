/*
 * One stored message: a time value and its string content.
 */
package io.telbetro.pubsub.history

data class HistoryMessage(
    val time: Long,
    val content: String,
)
