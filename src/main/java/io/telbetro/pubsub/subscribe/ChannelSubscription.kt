/*
 * Works out which channels a subscribe call targets: a non-empty channels list wins over a
 * non-empty single channel, and the list stays mutable.
 */
package io.telbetro.pubsub.subscribe

class ChannelSubscription(
    var options: SubscribeOptions
) {

    var channels = options.channels ?: listOfNotNull(options.channel)

    init {
        options.channel?.let {
            if (it.isNotEmpty()) {
                channels = listOf(it)
            }
        }
        options.channels?.let {
            if (it.isNotEmpty()) {
                channels = it
            }
        }
    }
}
