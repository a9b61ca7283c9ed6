/*
 * Keeps one PresenceManager per channel name and routes presence work through it. subscribe
 * creates or reuses the manager, server-pushed presence events are parsed into PresenceEvent and
 * handed to the manager for their channel, and unsubscribe drops the manager only after the server
 * accepts. hereNow answers from a manager's cached response when it can, else queries the server.
 * Connection events keep the map in step with the link: on reconnecting every manager is reset,
 * and on reconnect subscribed ones request their subscription again.
 */
package io.telbetro.pubsub.presence

import io.common.logging.util.Logger
import io.telbetro.GResult
import io.telbetro.check.KeyValidator
import io.telbetro.connect.ConnectTimeouts
import io.telbetro.connect.Connection
import io.telbetro.connect.ConnectionState
import io.telbetro.connect.Permission
import io.telbetro.connect.PresenceListener
import io.telbetro.connect.RemoteEvent
import io.telbetro.connect.request.Request
import io.telbetro.common.event.EventRegistry
import io.telbetro.common.event.ListenerBinding
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

internal class PresenceSubscriber {

    /**
     * Channel name to manager; entries are added only by subscribe and removed only after a
     * successful unsubscribe, so events for channels without an entry are dropped.
     */
    private val channelPresences = mutableMapOf<String, PresenceManager>()

    init {
        // unregisterListeners builds these same two bindings to remove them.
        EventRegistry.register(ListenerBinding(Connection.ReconnectingEvent::class, ::expireAllChannelPresences))
        EventRegistry.register(ListenerBinding(Connection.ReconnectedEvent::class, ::resubscribe))
        registerPresenceListener()
    }

    // Turns presence events pushed by the server into PresenceEvent objects
    private fun registerPresenceListener() {
        ConnectionState.addListener(RemoteEvent.PS_PRESENCE_EVENT, object : PresenceListener {
            override fun onEvent(arg: Any) {
                Logger.log { "onPresence on message: $arg" }
                val arg = (arg as JsonObject)
                // Missing fields fall back to 0 or "" instead of failing, so an event without
                // "channel" is dispatched under "" and reaches a manager only if one exists there.
                val time = arg["time"]?.jsonPrimitive?.long ?: 0L
                val totalMembers = arg["amount"]?.jsonPrimitive?.int ?: 0
                val channel = arg["channel"]?.jsonPrimitive?.content ?: ""
                val action = arg["action"]?.jsonPrimitive?.content ?: ""
                // Id and data both come from the nested "member" object; if it is absent the
                // member gets id "" and empty data.
                val member = Member.createMember(
                    arg["member"]?.jsonObject?.get("id")?.jsonPrimitive?.content ?: "",
                    arg["member"]?.jsonObject?.get("data")?.jsonObject ?: JsonObject(emptyMap())
                )
                // Pushed events carry a single member, so the member list is left empty.
                val e = PresenceEvent(action, member, totalMembers, emptyList(), channel, time)
                Logger.log { "onPresence e: $e" }
                dispatchPresenceEvent(e)
            }
        })
    }


    fun hereNow(options: HereNowOptions) {
        KeyValidator.requireKey(options.channel, "channel")
        val channelPresence = channelPresences[options.channel]
        // The cache is used only when a manager exists and its hereNowCallback is set; otherwise
        // the channel is queried directly.
        if (channelPresence != null && channelPresence.hereNowCallback != null) {
            Logger.log { "channelPresence.isSubscribed" }
            // A limit above the cached memberLimit cannot be met from the cache, so a fresh query
            // with the larger limit is made; a smaller one cuts the cached members to it.
            if (options.limit != null && options.limit > channelPresence.memberLimit) {
                channelPresence.queryHereNow(options.limit) { result: HereNowResponse -> options.onSuccess(result) }
            } else {
                val cached = channelPresence.hereNowResponse
                // With a limit of 5 and 20 cached members, the first 5 are returned; with no limit
                // the cached response is returned unchanged.
                options.onSuccess(if (options.limit == null) cached else cached.copy(content = cached.content.copy(members = cached.content.members.take(options.limit))))
            }
        } else {
            PresenceUtils.queryHereNow(options.channel, options.limit, object : Request.ResponseCallback<Any?>() {
                override fun onSuccess(response: Request.Response<Any?>) {
                    Logger.log { "hereNow queryHereNow successfully$response" }
                    // response.data is cast to PresenceContent, so any other payload type throws
                    // inside this callback.
                    options.onSuccess.invoke((HereNowResponse(response.code, response.data as PresenceContent)))
                }

                override fun onFailed(error: Request.Response<Any?>) {
                    Logger.log { "hereNow queryHereNow failed" }
                    // A JSON object payload is reduced to its "content" string, or "" if that is
                    // absent; any other payload is passed on as is.
                    options.onFailed(GResult<Any?>(error.code, error.data.let { if (it is JsonObject) it["content"]?.jsonPrimitive?.content ?: "" else it }))
                }
            })
        }
    }


    fun subscribe(options: SubscribePresenceOptions) {
        KeyValidator.requireKey(options.channel, "channel")
        // A repeated subscribe on the same channel reuses the existing manager, so its cache and
        // state carry over.
        val channelPresence = channelPresences[options.channel] ?: (PresenceManager(options.channel).also {
            channelPresences[options.channel] = it
        })
        channelPresence.subscribe(options)
    }


    fun unsubscribe(options: UnSubscribePresenceOptions) {
        val channel = options.channel
        KeyValidator.requireKey(channel, "channel")
        val channelPresence = channelPresences[channel]
        if (channelPresence != null) {
            ConnectionState.send(Request()
                .name("PUBSUB_PRESENCE_UNSUBSCRIBE")
                .permission(Permission.READ).retryInterval(ConnectTimeouts.retryInterval).timeout(ConnectTimeouts.publishTimeout)
                .params(mutableMapOf(
                    "channel" to channel
                ))
                .callback(object : Request.ResponseCallback<Any?>() {
                    override fun onSuccess(response: Request.Response<Any?>) {
                        // The entry is removed only on server success; after a failure the manager
                        // stays and keeps receiving events.
                        channelPresences.remove(channel)
                        options.onSuccess()
                    }

                    override fun onFailed(error: Request.Response<Any?>) {
                        options.onFailed(GResult<Any?>(error.code, error.data.let { if (it is JsonObject) it["content"]?.jsonPrimitive?.content ?: "" else it }))
                    }
                }))
        } else {
            // With no manager there is nothing to undo, so success is reported without a server
            // request.
            options.onSuccess()
        }
    }


    private fun dispatchPresenceEvent(e: PresenceEvent) {
        channelPresences[e.channel]?.handleEvent(e)
    }



    /**
     * Resets every manager, subscribed or not; the event argument is ignored.
     */
    fun expireAllChannelPresences(e: Any) {
        for (channelPresence in channelPresences.values) {
            channelPresence.reset()
        }
    }


    private fun resubscribe(e: Any) {
        // Managers that are not subscribed are skipped but stay in the map.
        for (channelPresence in channelPresences.values) {
            if (channelPresence.isSubscribed) {
                channelPresence.requestSubscribe()
            }
        }
    }


    /**
     * Removes only the two connection-event bindings; the PS_PRESENCE_EVENT listener added in
     * registerPresenceListener is left in place.
     */
    fun unregisterListeners() {
        EventRegistry.unregister(ListenerBinding(Connection.ReconnectingEvent::class, ::expireAllChannelPresences))
        EventRegistry.unregister(ListenerBinding(Connection.ReconnectedEvent::class, ::resubscribe))
    }
}
