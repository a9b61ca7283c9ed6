/*
 * Each step starts from the callback of the one before: connect success subscribes, subscribe
 * success publishes, the received message asks for history, and the history result asks hereNow. A
 * latch of one is released by the hereNow answer or by any failure, and main waits at most 30
 * seconds for it before it disconnects and exits.
 */
package io.telbetro

import io.telbetro.pubsub.GPubSub
import io.telbetro.pubsub.PublishOptions
import io.telbetro.pubsub.history.HistoryOptions
import io.telbetro.pubsub.presence.HereNowOptions
import io.telbetro.pubsub.subscribe.SubscribeOptions
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * The library's start for a reader: connects, subscribes, publishes, prints the message it
 * receives, the channel's history and who is here, then disconnects. Arguments: host and appkey.
 */
fun main(args: Array<String>) {
    val done = CountDownLatch(1)
    // Builds a listener that prints results under a label. A failure also releases the latch, so
    // main stops waiting.
    val printer = { label: String ->
        object : TelbeTroEventListener {
            override fun onSuccess(result: GResult<*>) = println("$label: $result")
            override fun onFailed(result: GResult<*>) = println("$label failed: $result").also { done.countDown() }
        }
    }
    // Falls back to a local server and the common key when arguments are missing.
    TelbeTro.init(TelbeTroInitOptions(args.getOrElse(0) { "localhost:3000" }, args.getOrElse(1) { "common-key" }, "http"))
    TelbeTro.connect(ConnectOptions("reader", mapOf("name" to "Reader")), object : ConnectEventListener {
        override fun onSuccess(result: GResult<*>) {
            println("connected: $result")
            GPubSub.subscribe(SubscribeOptions(channel = "news", presence = mapOf("enable" to true),
                onMessage = { message ->
                    println("received: $message")
                    GPubSub.history(HistoryOptions("news", 10, { history ->
                        println("history: ${history.content.messages}")
                        GPubSub.hereNow(HereNowOptions("news", { println("here now: ${it.content}"); done.countDown() },
                            { printer("here now").onFailed(it) }))
                    }, { printer("history").onFailed(it) }))
                },
                onSuccess = { GPubSub.publish(PublishOptions("news", "Hello, TelbeTro"), printer("published")) },
                onFailed = { printer("subscribe").onFailed(it) }))
        }

        override fun onFailed(result: GResult<*>) = printer("connect").onFailed(result)
        override fun onProgress(attempts: Int) = println("connecting, attempt $attempts")
    })
    // Returns after 30 seconds even if the latch was never released.
    done.await(30, TimeUnit.SECONDS)
    TelbeTro.disconnect(printer("disconnected"))
    // Ends the JVM at once, whatever threads are still running.
    exitProcess(0)
}
