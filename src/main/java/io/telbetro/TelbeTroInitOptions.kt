package io.telbetro

/**
 * host may carry a port, as "localhost:3000"; protocol is the URI scheme, as "http".
 */
data class TelbeTroInitOptions(val host: String, val appkey: String, val protocol: String)
