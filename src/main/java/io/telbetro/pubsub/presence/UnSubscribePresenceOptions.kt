/*
 * Holds a channel name and the success and failure callbacks for an unsubscribe-presence request.
 */
package io.telbetro.pubsub.presence

import io.telbetro.GResult
import io.telbetro.connect.CallbackOptions

data class UnSubscribePresenceOptions(
    val channel: String,
    override val onSuccess: () -> Unit,
    override val onFailed: (result: GResult<*>) -> Unit
) : CallbackOptions
