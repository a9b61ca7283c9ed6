/*
 * Keeps a local copy of one channel's presence, a member list and a member count, and passes
 * presence events on to a listener. Events that arrive before a here-now snapshot are queued. When
 * the snapshot succeeds, it replaces the list and count and sets ready, and then the queued events
 * are applied in arrival order. After that, each event updates the state before the listener gets
 * it, along with the list cut to memberLimit. subscribe sends the query and the server
 * subscription only while no listener is set, and reset clears ready so that later events queue
 * until the next snapshot.
 */
package io.telbetro.pubsub.presence

import io.common.logging.util.Logger
import io.telbetro.GResult
import io.telbetro.connect.ConnectTimeouts
import io.telbetro.connect.ConnectionState
import io.telbetro.connect.Permission
import io.telbetro.connect.ResultCode
import io.telbetro.connect.request.Request

class PresenceManager(
    private val channel: String
) {

    /**
     * The count comes from the snapshot or from the last event, not from members.size, so the two
     * can differ.
     */
    private var amount = 0
    private var members = mutableListOf<Member>()
    /**
     * Holds events received before the first successful snapshot; the here-now success callback
     * replays them and then empties the queue.
     */
    private val pendingEvents = mutableListOf<PresenceEvent>()
    private var presenceListener: ((PresenceEvent) -> Unit)? = null

    var memberLimit = 10
        private set

    fun changeMemberLimit(memberLimit: Int) {
        this.memberLimit = memberLimit
    }

    var hereNowCallback: ((HereNowResponse) -> Unit)? = null

    /**
     * This is set only by a successful here-now query and cleared only by reset.
     */
    private var ready = false

    /**
     * Before ready, an event is only queued, so the listener hears nothing until the snapshot
     * arrives.
     */
    fun handleEvent(presenceEvent: PresenceEvent) {
        if (ready) {
            applyEvent(presenceEvent)
            notifyListener(presenceEvent)
        } else {
            pendingEvents.add(presenceEvent)
        }
    }

    /**
     * Forwards a copy of the event with its member list replaced by limitedMembers; for example,
     * with 15 members and a limit of 10, the listener gets the first 10.
     */
    private fun notifyListener(presenceEvent: PresenceEvent) {
        presenceListener?.invoke(
            PresenceEvent(
                presenceEvent.action, presenceEvent.member,
                presenceEvent.amount, limitedMembers, presenceEvent.channel, presenceEvent.time
            )
        )
    }

    val limitedMembers: List<Member>
        get() {
            return members.take(memberLimit)
        }


    fun subscribe(options: SubscribePresenceOptions) {
        options.membersLimit?.let {
            // A requested limit is capped at 300, so 500 becomes 300, and a null limit keeps the
            // current value; changeMemberLimit applies no cap.
            this.memberLimit = if (it > 300) 300 else it
        }

        // When a listener is already set, no request is sent, but the listener is still replaced
        // and onSuccess still runs.
        if (!isSubscribed) {
            try {
                requestSubscribe()
            } catch (e: Exception) {
                // Only exceptions thrown while building or sending reach onFailed; a failure
                // reported by the server is only logged.
                options.onFailed(GResult(ResultCode.Failed.code, e.message))
                return
            }
        }

        presenceListener = options.onPresence
        options.onSuccess()
    }

    fun requestSubscribe() {
        // 订阅前先发一个queryHereNow 防止事件早于queryHereNow到达
        queryHereNow(memberLimit)
        val r = Request()
            .name("PUBSUB_PRESENCE_SUBSCRIBE")
            .permission(Permission.READ)
            .params(
                mutableMapOf(
                    "channel" to channel
                )
            )
            .retryInterval(ConnectTimeouts.retryInterval)
            .timeout(ConnectTimeouts.publishTimeout)
            .callback(object : Request.ResponseCallback<Any>() {
                override fun onSuccess(response: Request.Response<Any>) {
                    Logger.log { "doSubscribe successfully-$channel :$response" }
                }

                override fun onFailed(response: Request.Response<Any>) {
                    Logger.log { "doSubscribe onFailed:$response" }
                }
            })
        ConnectionState.send(r)
    }

    fun queryHereNow(memberLimit: Int, onSuccess: (HereNowResponse) -> Unit = {}) {
        // Each call overwrites any earlier stored callback.
        hereNowCallback = onSuccess
        PresenceUtils.queryHereNow(channel, memberLimit, object : Request.ResponseCallback<Any>() {
            override fun onSuccess(response: Request.Response<Any>) {
                val presenceContent = response.data as PresenceContent
                Logger.log { "doQuery queryHereNow successfully:$presenceContent" }
                this@PresenceManager.amount = presenceContent.amount
                members = presenceContent.members.toMutableList()

                // The snapshot replaces the state first, so the queued events below are applied on
                // top of it.
                ready = true

                this@PresenceManager.pendingEvents.forEach { applyEvent(it); notifyListener(it) }
                this@PresenceManager.pendingEvents.clear()

                onSuccess(hereNowResponse)
            }

            override fun onFailed(response: Request.Response<Any>) {
                Logger.log { "queryHereNow failed" }
            }
        })
    }


    /**
     * Every branch sets amount straight from the event; only the action decides how the member
     * list changes.
     */
    fun applyEvent(event: PresenceEvent) {
        when (event.action) {
            "join" -> {
                // A joining member goes to the front, so limitedMembers favours the newest
                // arrivals.
                members.add(0, event.member)
                this.amount = event.amount
            }
            "timeout", "leave" -> {
                // Only the first member with a matching id is removed; an unknown id leaves the
                // list as it is but still updates amount.
                val idx = members.indexOfFirst { it.id == event.member.id }
                if (idx != -1) {
                    members.removeAt(idx)
                }
                this.amount = event.amount
            }
            "back" -> {
                members.add(0, event.member)
                this.amount = event.amount
            }
            else -> {
                this.amount = event.amount
            }
        }
    }

    /**
     * Members and the queue are kept; events arriving after this wait for the next successful
     * queryHereNow.
     */
    fun reset() {
        ready = false
        hereNowCallback = null
    }

    val isSubscribed: Boolean
        get() = presenceListener != null

    /**
     * This is rebuilt from the current members and amount on each read.
     */
    val hereNowResponse: HereNowResponse
        get() = HereNowResponse(ResultCode.OK.code, PresenceContent(members, amount, channel))
}
