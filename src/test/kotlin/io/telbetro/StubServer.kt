package io.telbetro

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.telbetro.pubsub.PubSubMessage
import io.telbetro.pubsub.SubscribeEventListener
import org.json.JSONObject
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

const val COMMON_KEY = "common-key"
const val SUBSCRIBE_KEY = "subscribe-key"

/**
 * Runs stubs/server.js on a free localhost port; acks holds the guids that clients acknowledged.
 */
class StubServer(val port: Int = ServerSocket(0).use { it.localPort }) : AutoCloseable {
    val acks = LinkedBlockingQueue<String>()
    private lateinit var process: Process

    fun start() = apply {
        process = ProcessBuilder("node", File("stubs/server.js").absolutePath, "$port", COMMON_KEY, SUBSCRIBE_KEY)
            .redirectErrorStream(true).start()
        val ready = CountDownLatch(1)
        Thread {
            process.inputStream.bufferedReader().forEachLine {
                if (it.startsWith("ack ")) acks.add(it.removePrefix("ack ")) else ready.countDown()
            }
        }.apply { isDaemon = true }.start()
        check(ready.await(10, TimeUnit.SECONDS)) { "stub server did not start" }
    }

    fun drop() = process.outputStream.run { write("drop\n".toByteArray()); flush() }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** One stub server for the tests that need no restart of their own, stopped when they end. */
val sharedStub: StubServer by lazy { StubServer().start().also { Runtime.getRuntime().addShutdownHook(Thread(it::close)) } }

/**
 * Records what a listener is told, so that a test can wait for it.
 */
class Recorder : ConnectEventListener, SubscribeEventListener {
    val results = LinkedBlockingQueue<Pair<String, Any?>>()

    override fun onSuccess(result: GResult<*>) = put("success", result)
    override fun onFailed(result: GResult<*>) = put("failed", result)
    override fun onProgress(attempts: Int) = put("progress", attempts)
    override fun onMessage(message: PubSubMessage) = put("message", message)

    fun put(kind: String, value: Any?) {
        results.add(kind to value)
    }

    /** The next thing told, within ten seconds. */
    fun next(): Pair<String, Any?> = checkNotNull(results.poll(10, TimeUnit.SECONDS)) { "nothing arrived" }

    /** Nothing more is told within a second. */
    fun none() = results.poll(1, TimeUnit.SECONDS)
}

/** Connects through TelbeTro as a user does; the recorder is told of the connection. */
fun connect(stub: StubServer, key: String = COMMON_KEY, options: ConnectOptions = ConnectOptions("u1", mapOf("name" to "Ann"))) =
    Recorder().also {
        TelbeTro.init(TelbeTroInitOptions("localhost:${stub.port}", key, "http"))
        TelbeTro.connect(options, it)
    }

/** Another user on its own socket, joined to the channel with presence; closing it makes it leave. */
fun otherUser(stub: StubServer, id: String, channel: String): Socket {
    val joined = CountDownLatch(1)
    return IO.socket("http://localhost:${stub.port}", IO.Options().apply { forceNew = true }).connect().apply {
        emit("authorize", arrayOf(JSONObject("""{"appkey":"$COMMON_KEY","userId":"$id","userData":"{}"}""")), Ack {})
        emit("subscribe", arrayOf(JSONObject("""{"channels":["$channel"],"presence":{"enable":true}}""")), Ack { joined.countDown() })
        check(joined.await(5, TimeUnit.SECONDS)) { "$id did not join" }
    }
}
