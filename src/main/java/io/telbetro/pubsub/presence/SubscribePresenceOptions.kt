/*
 * Arguments for a presence subscription: an optional member limit, which PresenceManager.subscribe
 * caps at 300, plus the event and result callbacks.
 */
package io.telbetro.pubsub.presence

import io.telbetro.GResult
import io.telbetro.connect.CallbackOptions

data class SubscribePresenceOptions @JvmOverloads constructor(
    val channel: String,
    val membersLimit: Int? = null,
    val onPresence: (presence: PresenceEvent) -> Unit,
    override val onSuccess: () -> Unit,
    override val onFailed: (result: GResult<*>) -> Unit
) : CallbackOptions
