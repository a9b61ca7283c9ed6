/*
 * Holds the host and protocol given to configure and joins them into a URI.
 */
package io.telbetro.connect

object ConnectUri {
    private var host = ""
    private var protocol = ""

    fun configure(host: String, protocol: String) {
        this.host = host
        this.protocol = protocol
    }

    fun build(): String = "$protocol://$host"
}
