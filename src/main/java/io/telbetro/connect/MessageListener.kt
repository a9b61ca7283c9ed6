/*
 * Callback receiving each payload delivered for a subscribed RocketType.
 */
package io.telbetro.connect

interface MessageListener {
    fun onMessage(message: Any)
}
