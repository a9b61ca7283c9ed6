/*
 * Callback receiving each payload delivered for a subscribed RemoteEvent name.
 */
package io.telbetro.connect

interface PresenceListener {
    fun onEvent(event: Any)
}
