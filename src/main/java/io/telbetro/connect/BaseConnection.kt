/*
 * Holds a connection's state and its granted permissions. connect and disconnect only set the
 * in-between states CONNECTING and DISCONNECTING, and subclasses supply the RocketClient.
 */
package io.telbetro.connect

import io.telbetro.connect.rocket.RocketClient

abstract class BaseConnection {
    @Volatile
    private var state = ConnectState.DISCONNECTED
    /**
     * A plain mutable set. getPermissions hands out this same set, typed read-only.
     */
    private val permissions = mutableSetOf<Permission>()

    open fun connect() {
        setState(ConnectState.CONNECTING)
    }

    open fun disconnect() {
        setState(ConnectState.DISCONNECTING)
    }

    fun getState(): ConnectState = state

    fun setState(state: ConnectState) {
        this.state = state
    }

    fun getPermissions(): Set<Permission> = permissions

    fun addPermission(permission: Permission) {
        permissions.add(permission)
    }

    abstract fun getRocketClient(): RocketClient
}
