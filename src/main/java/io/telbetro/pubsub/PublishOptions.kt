package io.telbetro.pubsub

/**
 * A null qos is left out of the request; 1 asks the receivers to acknowledge the message.
 */
data class PublishOptions(val channel: String, val message: String, val qos: Int? = null)
