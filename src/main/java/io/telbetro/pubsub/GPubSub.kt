/*
 * Static entry points for the pub/sub client, marked @JvmStatic so Java callers can invoke them on
 * the object directly. Every method forwards to PubSubDispatcher, which checks the connection and
 * owns the handlers. The overloads of subscribe and unsubscribe that take a channel and a listener
 * wrap that listener in the options type. Incoming messages and failures pass straight through,
 * while success is reported as a new GResult built from ResultCode.OK.
 */
package io.telbetro.pubsub

import io.telbetro.GResult
import io.telbetro.TelbeTroEventListener
import io.telbetro.connect.ResultCode
import io.telbetro.pubsub.history.HistoryOptions
import io.telbetro.pubsub.presence.HereNowOptions
import io.telbetro.pubsub.presence.SubscribePresenceOptions
import io.telbetro.pubsub.presence.UnSubscribePresenceOptions
import io.telbetro.pubsub.subscribe.SubscribeOptions
import io.telbetro.pubsub.subscribe.UnSubscribeOptions

object GPubSub {
    @JvmStatic
    fun publish(options: PublishOptions, publishEventListener: TelbeTroEventListener){
        PubSubDispatcher.publish(options,publishEventListener);
    }

    @JvmStatic
    fun subscribe(channel: String, subscribeEventListener: SubscribeEventListener){
        val options = SubscribeOptions(channel = channel,
            onMessage = { subscribeEventListener.onMessage(it); },
            onSuccess = { subscribeEventListener.onSuccess(GResult(ResultCode.OK.code, ResultCode.OK.text)); },
            onFailed = { subscribeEventListener.onFailed(it) });
        subscribe(options);
    }

    @JvmStatic
    fun unsubscribe(channel:String, unsubscribeEventListener: TelbeTroEventListener){
        // Arguments are positional here, so their order must match the UnSubscribeOptions
        // constructor: channel, then the success callback, then the failure callback.
        val options = UnSubscribeOptions(channel,
            { unsubscribeEventListener.onSuccess(GResult(ResultCode.OK.code, ResultCode.OK.text)); },
            { unsubscribeEventListener.onFailed(it); });
        unsubscribe(options);
    }

    @JvmStatic
    fun subscribe(options: SubscribeOptions){
        PubSubDispatcher.subscribe(options);
    }

    @JvmStatic
    fun unsubscribe(options: UnSubscribeOptions){
        PubSubDispatcher.unsubscribe(options);
    }

    @JvmStatic
    fun subscribePresence(options: SubscribePresenceOptions){
        PubSubDispatcher.subscribePresence(options);
    }

    @JvmStatic
    fun unsubscribePresence(options: UnSubscribePresenceOptions) {
        PubSubDispatcher.unsubscribePresence(options);
    }

    @JvmStatic
    fun hereNow(options: HereNowOptions) {
        PubSubDispatcher.hereNow(options);
    }

    @JvmStatic
    fun history(options: HistoryOptions) {
        PubSubDispatcher.history(options);
    }
}
