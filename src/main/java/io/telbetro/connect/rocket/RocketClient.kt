package io.telbetro.connect.rocket

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The socket.io client under a Connection. What comes in reaches the handlers as kotlinx JSON; what
 * goes out is a JSON object whose values may be maps, lists, primitives or kotlinx JSON.
 */
class RocketClient {
    lateinit var socket: Socket
        private set

    fun connect(uri: String) {
        socket = IO.socket(uri, IO.Options().apply { forceNew = true }).connect()
    }

    fun connected(): Boolean = socket.connected()

    fun on(event: String, handler: (JsonElement) -> Unit) {
        socket.on(event) { args -> handler(Json.parseToJsonElement(args[0].toString())) }
    }

    fun emit(event: String, data: Map<String, Any?>) {
        socket.emit(event, toJson(data))
    }

    fun emit(event: String, data: Map<String, Any?>, ack: (JsonObject) -> Unit) {
        socket.emit(event, arrayOf(toJson(data)), Ack { args -> ack(Json.parseToJsonElement(args[0].toString()).jsonObject) })
    }

    fun close() {
        socket.close()
    }

    private fun toJson(value: Any?): Any? = when (value) {
        is JsonElement -> JSONTokener(value.toString()).nextValue()
        is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toJson(v)) } }
        is List<*> -> JSONArray(value.map { toJson(it) })
        else -> value
    }
}
