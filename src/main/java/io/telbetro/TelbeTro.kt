package io.telbetro

import io.socket.client.Manager
import io.socket.client.Socket
import io.telbetro.connect.Connection
import io.telbetro.connect.ConnectionState

/**
 * The library's start: init once with the host and appkey, then connect and disconnect.
 */
object TelbeTro {
    private lateinit var initOptions: TelbeTroInitOptions

    @JvmStatic
    fun init(options: TelbeTroInitOptions) {
        initOptions = options
    }

    /**
     * Creates the Connection, which connects and authorizes at once, and joins the socket's events
     * to it: a drop that the client did not cause reconnects, each reconnection attempt reports
     * progress, and the socket back reauthorizes.
     */
    @JvmStatic
    fun connect(options: ConnectOptions, connectEventListener: ConnectEventListener) {
        val connection = Connection(initOptions, options, connectEventListener)
        ConnectionState.connection = connection
        val socket = connection.getRocketClient().socket
        socket.on(Socket.EVENT_DISCONNECT) { args ->
            if (args.firstOrNull() != "io client disconnect") connection.reconnect()
        }
        socket.io().on(Manager.EVENT_RECONNECT_ATTEMPT) { connection.onRetry() }
        socket.io().on(Manager.EVENT_RECONNECT) { connection.onNetworkRestored() }
    }

    @JvmStatic
    fun disconnect(disconnectEventListener: TelbeTroEventListener) {
        val connection = ConnectionState.connection
        ConnectionState.connection = null
        connection?.close(disconnectEventListener)
    }
}
