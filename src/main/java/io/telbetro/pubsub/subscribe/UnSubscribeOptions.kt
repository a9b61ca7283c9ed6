/*
 * Names the single channel to leave, plus the success and failure callbacks that CallbackOptions
 * requires.
 */
package io.telbetro.pubsub.subscribe

import io.telbetro.GResult
import io.telbetro.connect.CallbackOptions

data class UnSubscribeOptions(
    val channel: String,
    override val onSuccess: () -> Unit,
    override val onFailed: (GResult<*>) -> Unit,
) : CallbackOptions{

}
