/*
 * Socket event names; each constant's exact spelling is sent as the wire event name.
 */
package io.telbetro.connect

enum class RocketType {
    authorize,
    publish,
    subscribe,
    unsubscribe,
    message,
    ack,
    historyMessages,
    disconnect,
    PUBSUB_PRESENCE_HERENOW,
    PUBSUB_PRESENCE_SUBSCRIBE,
    PUBSUB_PRESENCE_UNSUBSCRIBE
}
