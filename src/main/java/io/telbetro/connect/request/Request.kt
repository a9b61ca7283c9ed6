package io.telbetro.connect.request

import io.telbetro.connect.Permission

/**
 * One request to the server: the event name, its params and how RequestSender handles it. Times
 * are in milliseconds.
 */
class Request {
    var name = ""
        private set
    var params: Map<String, Any?> = emptyMap()
        private set
    var permission: Permission? = null
        private set
    var retryInterval = 0
        private set
    var timeout = 0
        private set
    var unique = false
        private set
    var callback: ResponseCallback<Any>? = null
        private set

    fun name(name: String) = apply { this.name = name }

    fun params(params: Map<String, Any?>) = apply { this.params = params }

    fun permission(permission: Permission) = apply { this.permission = permission }

    fun retryInterval(retryInterval: Int) = apply { this.retryInterval = retryInterval }

    fun timeout(timeout: Int) = apply { this.timeout = timeout }

    /**
     * A unique request is emitted once and never again.
     */
    fun unique(unique: Boolean) = apply { this.unique = unique }

    fun callback(callback: ResponseCallback<Any>) = apply { this.callback = callback }

    data class Response<out T>(val code: Int, val data: T)

    abstract class ResponseCallback<in T> {
        abstract fun onSuccess(response: Response<T>)

        abstract fun onFailed(response: Response<T>)
    }
}
