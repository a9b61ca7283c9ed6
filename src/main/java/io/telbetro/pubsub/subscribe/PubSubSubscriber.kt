/*
 * Keeps a channel-to-subscription map and builds the subscribe, unsubscribe and resubscribe
 * requests sent through ConnectionState. subscribe checks the options, sends a subscribe request,
 * and only on success maps each requested channel to one shared ChannelSubscription. Incoming
 * message rockets are parsed, acknowledged when the message asks, and routed by channel name
 * through that map to the subscriber's onMessage callback. On each ConnectedEvent,
 * presence-enabled subscriptions are sent again with the resubscribe flag set, while
 * resubscribeAll resends every mapped subscription without it. Both listeners are attached in
 * init, and unregisterConnectListener detaches only the connect handler.
 */
package io.telbetro.pubsub.subscribe

import io.common.logging.util.Logger
import io.telbetro.GResult
import io.telbetro.common.event.EventRegistry
import io.telbetro.common.event.ListenerBinding
import io.telbetro.connect.Connection
import io.telbetro.connect.ConnectTimeouts
import io.telbetro.connect.ConnectionState
import io.telbetro.connect.MessageListener
import io.telbetro.connect.Permission
import io.telbetro.connect.RocketType
import io.telbetro.connect.request.Request
import io.telbetro.connect.request.Request.Response
import io.telbetro.pubsub.PubSubMessage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

internal class PubSubSubscriber {

    /**
     * Keyed by single channel name, so a multi-channel subscription is stored once per channel,
     * all keys pointing at the same object.
     */
    private val subscriptions = HashMap<String, ChannelSubscription>()

    init {
        // Resubscribe presence channels once the connection succeeds
        EventRegistry.register(ListenerBinding(Connection.ConnectedEvent::class, ::resubscribePresenceChannel))

        initMessageListener()
    }

    private fun initMessageListener() {
        ConnectionState.addRocketListener(RocketType.message, object : MessageListener {
            override fun onMessage(arg: Any) {
                Logger.log { "PubSubSubscriber on message: $arg" }

                // The cast throws if the rocket payload is not a JsonObject; any missing field
                // falls back to 0, false or an empty string.
                val msg = arg as JsonObject
                val timestamp = msg["t"]?.jsonPrimitive?.long ?: 0L
                val shouldAck = msg["a"]?.jsonPrimitive?.boolean ?: false
                val channel = msg["n"]?.jsonPrimitive?.content ?: ""
                val content = msg["c"]?.jsonPrimitive?.content ?: ""
                val publishId = msg["i"]?.jsonPrimitive?.content ?: ""

                // The ack goes out before dispatch, even when no subscription matches the channel.
                if (shouldAck) {
                    sendAck(publishId)
                }

                val pubSubMessage = PubSubMessage(channel, content, timestamp)
                // Messages for channels with no mapping are dropped after logging.
                subscriptions[channel]?.options?.onMessage?.invoke(pubSubMessage)
            }
        })
    }

    private fun sendAck(publishId: String) {
        Logger.log { "send ack message: $publishId" }
        val ack = mutableMapOf("publishGuid" to publishId)
        ConnectionState.sendRocket(RocketType.ack, ack)
    }

    fun subscribe(options: SubscribeOptions) {
        //目前支持订阅一个channel或者多个channel,但是需要提供channel or channels参数
        if (options.channel.isNullOrEmpty() && options.channels.isNullOrEmpty()) {
            Logger.log { "channel is required" }
            options.onFailed(GResult(400, "channel is required"))
            return
        }

        // Only a presence map whose "enable" entry is exactly Boolean true triggers the user id
        // check.
        if (options.presence?.get("enable") == true) {
            if (ConnectionState.user?.id.isNullOrEmpty()) {
                options.onFailed(
                    GResult(
                        400,
                        "Subscribe failed. " +
                                "If presence is enable, " +
                                "the id must be specified when calling the connect method"
                    )
                )
                return
            }
        }

        val subscription = ChannelSubscription(options)
        doSubscribe(subscription, false, object : Request.ResponseCallback<Any?>() {
            override fun onSuccess(response: Response<Any?>) {
                Logger.log { "subscribe successfully" }
                // The map is filled only after the server accepts, so no message is routed to a
                // request that failed; subscribing the same channel again replaces the earlier
                // mapping.
                for (channel in subscription.channels) {
                    subscriptions[channel] = subscription
                }
                options.onSuccess()
            }

            override fun onFailed(error: Response<Any?>) {
                Logger.log { "subscribe failed" }
                // A JsonObject error yields its "content" field or an empty string; any other data
                // is passed through unchanged.
                val content = error.data.let {
                    if (it is JsonObject) it["content"]?.jsonPrimitive?.content ?: ""
                    else it
                }
                options.onFailed(GResult(error.code, content))
            }
        })

    }

    private fun doSubscribe(
        subscription: ChannelSubscription,
        resubscribe: Boolean,
        callback: Request.ResponseCallback<Any?>
    ) {
        // Subscriptions without presence options are sent with presence disabled rather than left
        // out.
        val presence = subscription.options.presence ?: mapOf("enable" to false)
        val subscribeData = mutableMapOf<String, Any>(
            "channels" to subscription.channels,
            "presence" to presence,
            "resubscribe" to resubscribe
        )
        val request = Request()
            .name("subscribe")
            .params(subscribeData)
            .permission(Permission.READ)
            .retryInterval(ConnectTimeouts.retryInterval)
            .timeout(ConnectTimeouts.publishTimeout)
            .callback(callback)
        ConnectionState.send(request)
    }

    /**
     * Because values holds one entry per channel key, a subscription still mapped under channels a
     * and b is sent twice, each time with [a, b]; failures are only logged.
     */
    fun resubscribeAll() {
        for (subscription in subscriptions.values) {
            doSubscribe(subscription, false, object : Request.ResponseCallback<Any?>() {
                override fun onSuccess(response: Response<Any?>) {
                    Logger.log { "resubscribe successfully" }
                }

                override fun onFailed(error: Response<Any?>) {
                    Logger.log { "resubscribe failed" }
                }
            })
        }
    }

    /**
     * The lookup comes before the empty check, so an unmapped channel, empty or not, fails with
     * the "not subscribed" message.
     */
    fun unsubscribe(options: UnSubscribeOptions) {

        val subscription = subscriptions[options.channel]
        if (subscription == null) {
            options.onFailed(GResult(400, "channel[${options.channel}] is not subscribed"))
            return
        }

        if (options.channel.isNullOrEmpty()) {
            Logger.log { "channel is required" }
            options.onFailed(GResult(400, "channel is required"))
            return
        }

        // Unsubscribe repeats the presence settings the channel was subscribed with.
        val presence = subscription.options.presence ?: mapOf("enable" to false)
        val unSubscribeData = mutableMapOf<String, Any?>(
            "channel" to options.channel,
            "presence" to presence
        )

        val request = Request()
            .name("unsubscribe")
            .params(unSubscribeData)
            .permission(Permission.READ)
            .retryInterval(ConnectTimeouts.retryInterval)
            .timeout(ConnectTimeouts.publishTimeout)
            .callback(object : Request.ResponseCallback<Any?>() {
                override fun onSuccess(response: Response<Any?>) {
                    Logger.log { "unsubscribe successfully" }
                    // Only this channel's key is removed; other channels of the same multi-channel
                    // subscription stay mapped, and it no longer lists this channel for resubscribe.
                    subscriptions.remove(options.channel)
                    subscription.channels -= options.channel
                    options.onSuccess()
                }

                override fun onFailed(error: Response<Any?>) {
                    Logger.log { "unsubscribe failed" }

                    val content = error.data.let {
                        if (it is JsonObject) it["content"]?.jsonPrimitive?.content ?: ""
                        else it
                    }
                    options.onFailed(GResult(error.code, content))
                }
            })
        ConnectionState.send(request)

    }

    /**
     * Only presence-enabled subscriptions are sent again, with the resubscribe flag true; the same
     * per-key repetition as in resubscribeAll applies.
     */
    fun resubscribePresenceChannel(event: Connection.ConnectedEvent) {
        for (subscription in subscriptions.values) {
            if (subscription.options.presence?.get("enable") == true) {
                doSubscribe(subscription, true, object : Request.ResponseCallback<Any?>() {
                    override fun onSuccess(response: Response<Any?>) {
                        Logger.log { "resubscribe successfully:${subscription.channels}" }
                    }

                    override fun onFailed(error: Response<Any?>) {
                        Logger.log { "resubscribe failed" }
                    }
                })
            }
        }
    }

    fun unregisterConnectListener() {
        // Builds a binding that matches the one registered in init, since both reference
        // resubscribePresenceChannel bound to this instance.
        EventRegistry.unregister(ListenerBinding(Connection.ConnectedEvent::class, this::resubscribePresenceChannel))
    }

}
