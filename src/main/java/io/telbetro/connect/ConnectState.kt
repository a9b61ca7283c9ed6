/*
 * Lists the connection lifecycle states and groups them so callers can ask whether a session is
 * usable or still being set up.
 */
package io.telbetro.connect

enum class ConnectState {

    /**
     * 未连接
     */
    DISCONNECTED,

    /**
     * 断开连接中
     */
    DISCONNECTING,

    /**
     * 连接中
     */
    CONNECTING,

    /**
     * 连接成功
     */
    CONNECTED,

    /**
     * 断开重连中
     */
    RECONNECTING,

    /**
     * 断开重连成功
     */
    RECONNECTED,

    /**
     * 过期重连
     */
    EXPIRED_RECONNECTED,

    /**
     * 连接失败
     */
    CONNECT_FAILED;

    /**
     * True for CONNECTED, RECONNECTED and EXPIRED_RECONNECTED; CONNECT_FAILED and DISCONNECTING
     * count as neither connected nor connecting.
     */
    val isConnected get() = this in CONNECTED_STATES

    val isConnecting get() = this in CONNECTING_STATES

    companion object {
        private val CONNECTED_STATES = setOf(CONNECTED, RECONNECTED, EXPIRED_RECONNECTED)

        private val CONNECTING_STATES = setOf(CONNECTING, RECONNECTING)
    }

}
