/*
 * Receives the outcome of an operation as a GResult, on success or on failure.
 */
package io.telbetro

interface TelbeTroEventListener {
    fun onSuccess(result: GResult<*>)

    fun onFailed(result: GResult<*>)
}
