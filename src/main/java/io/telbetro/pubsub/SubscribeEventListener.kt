/*
 * Adds onMessage, which takes a PubSubMessage, to the success and failure callbacks.
 */
package io.telbetro.pubsub

import io.telbetro.TelbeTroEventListener

interface SubscribeEventListener : TelbeTroEventListener {
    fun onMessage(message: PubSubMessage)
}
