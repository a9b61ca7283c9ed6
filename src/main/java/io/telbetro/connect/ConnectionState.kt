package io.telbetro.connect

import io.telbetro.connect.request.Request

/**
 * Holds the current Connection, which TelbeTro sets on connect and drops on disconnect.
 */
object ConnectionState {
    @Volatile
    internal var connection: Connection? = null

    val user: GUser?
        get() = connection?.getUser()

    fun isConnected(): Boolean = connection?.getState()?.isConnected == true

    /**
     * Fails the request with DISCONNECTED when there is no connection, and with FORBIDDEN when the
     * connection lacks the request's permission.
     */
    fun send(request: Request) {
        val connection = connection
        val failure = when {
            connection == null -> ResultCode.DISCONNECTED
            request.permission != null && request.permission !in connection.getPermissions() -> ResultCode.FORBIDDEN
            else -> null
        }
        if (failure != null) {
            request.callback?.onFailed(Request.Response(failure.code, failure.text))
        } else {
            connection!!.getRequestSender().send(request)
        }
    }

    fun addListener(remoteEvent: RemoteEvent, listener: PresenceListener) {
        connection?.addRemoteEventListener(remoteEvent, listener)
    }

    fun addRocketListener(rocketType: RocketType, listener: MessageListener) {
        connection?.addRocketListener(rocketType, listener)
    }

    fun sendRocket(rocketType: RocketType, data: Map<String, Any>) {
        connection?.sendRocket(rocketType, data)
    }
}
