package io.telbetro.connect

import io.telbetro.GResult

/**
 * The callbacks that subscribe and unsubscribe options carry.
 */
interface CallbackOptions {
    val onSuccess: () -> Unit
    val onFailed: (GResult<*>) -> Unit
}
