/*
 * One message received on a channel, with its content and time.
 */
package io.telbetro.pubsub

data class PubSubMessage(val channel: String, val content: String, val time: Long)
