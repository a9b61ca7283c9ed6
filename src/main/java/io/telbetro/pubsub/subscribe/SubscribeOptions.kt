/*
 * Holds what a pub/sub subscription needs: one channel or a list of channels, optional presence
 * data, a handler for each incoming message, and the success and failure callbacks that
 * CallbackOptions requires. The four secondary constructors each fill one of channel or channels,
 * set the other to null, and leave presence null unless it is passed.
 */
package io.telbetro.pubsub.subscribe

import io.telbetro.GResult
import io.telbetro.connect.CallbackOptions
import io.telbetro.pubsub.PubSubMessage

/**
 * Through this constructor, channel and channels may both be set or both be null; only the
 * secondary constructors fix which one is filled.
 */
data class SubscribeOptions(
    val channel: String?,
    val channels: List<String>?,
    val presence: Map<String, Any>?,
    val onMessage: (PubSubMessage) -> Unit,
    override val onSuccess: () -> Unit,
    override val onFailed: (GResult<*>) -> Unit,
) : CallbackOptions {
    /**
     * One channel, no presence.
     */
    constructor(
        channel: String,
        onMessage: (PubSubMessage) -> Unit,
        onSuccess: () -> Unit,
        onFailed: (GResult<*>) -> Unit
    ) : this(
        channel = channel,
        channels = null,
        presence = null,
        onMessage = onMessage,
        onSuccess = onSuccess,
        onFailed = onFailed
    )

    /**
     * One channel, with presence data.
     */
    constructor(
        channel: String,
        presence: Map<String,Any>,
        onMessage: (PubSubMessage) -> Unit,
        onSuccess: () -> Unit,
        onFailed: (GResult<*>) -> Unit
    ) : this(
        channel = channel,
        channels = null,
        presence = presence,
        onMessage = onMessage,
        onSuccess = onSuccess,
        onFailed = onFailed
    )

    /**
     * Several channels; channel stays null.
     */
    constructor(
        channels: List<String>,
        onMessage: (PubSubMessage) -> Unit,
        onSuccess: () -> Unit,
        onFailed: (GResult<*>) -> Unit
    ) : this(
        channel = null,
        channels = channels,
        presence = null,
        onMessage = onMessage,
        onSuccess = onSuccess,
        onFailed = onFailed
    )

    /**
     * Several channels, with presence data.
     */
    constructor(
        channels: List<String>,
        presence: Map<String,Any>,
        onMessage: (PubSubMessage) -> Unit,
        onSuccess: () -> Unit,
        onFailed: (GResult<*>) -> Unit
    ) : this(
        channel = null,
        channels = channels,
        presence = presence,
        onMessage = onMessage,
        onSuccess = onSuccess,
        onFailed = onFailed
    )
}
