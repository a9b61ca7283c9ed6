/*
 * Routes pub/sub calls to three lazily built handlers and guards them behind the connection state.
 * Publishing goes straight to Publisher with no connection check. Every other call first runs
 * ensureConnected. When that returns false, the call reports a GResult carrying
 * ResultCode.DISCONNECTED through the options' onFailed callback. The init block listens for
 * connection events, so an expired reconnect resubscribes every channel on the existing
 * subscriber.
 */
package io.telbetro.pubsub

import io.telbetro.GResult
import io.telbetro.TelbeTroEventListener
import io.telbetro.common.event.EventRegistry
import io.telbetro.common.event.ListenerBinding
import io.telbetro.connect.Connection
import io.telbetro.connect.ConnectionState
import io.telbetro.connect.ResultCode
import io.telbetro.pubsub.history.HistoryOptions
import io.telbetro.pubsub.history.HistoryQuery
import io.telbetro.pubsub.presence.HereNowOptions
import io.telbetro.pubsub.presence.PresenceSubscriber
import io.telbetro.pubsub.presence.SubscribePresenceOptions
import io.telbetro.pubsub.presence.UnSubscribePresenceOptions
import io.telbetro.pubsub.publish.Publisher
import io.telbetro.pubsub.subscribe.PubSubSubscriber
import io.telbetro.pubsub.subscribe.SubscribeOptions
import io.telbetro.pubsub.subscribe.UnSubscribeOptions

object PubSubDispatcher {
    /**
     * Null until ensureConnected first sees a live connection, and null again after a disconnect;
     * the three handler fields are always assigned together.
     */
    private var subscribeHandler: PubSubSubscriber? = null;
    private var presenceHandler: PresenceSubscriber? = null;
    private var historyHandler: HistoryQuery? = null;

    init {
        // A Kotlin object runs init on first access, so these listeners exist only after some
        // dispatcher method has been called.
        EventRegistry.register(ListenerBinding(Connection.ExpiredReconnectedEvent::class) { onExpiredReconnected(it); })
        EventRegistry.register(ListenerBinding(Connection.DisconnectedEvent::class) { onDisconnected(it); })
    }

    fun publish(options: PublishOptions, publishEventListener: TelbeTroEventListener) {
        Publisher.publish(options,publishEventListener);
    }

    fun subscribe(options: SubscribeOptions) {
        if (ensureConnected()) {
            // ensureConnected returns true only when subscribeHandler and presenceHandler are
            // non-null, which the !! assertion relies on.
            subscribeHandler!!.subscribe(options);
        } else {
            options.onFailed(GResult(ResultCode.DISCONNECTED.code,"Please connect TelbeTro first."));
        }
    }

    fun unsubscribe(options: UnSubscribeOptions) {
        if (ensureConnected()) {
            subscribeHandler!!.unsubscribe(options);
        } else {
            options.onFailed(GResult(ResultCode.DISCONNECTED.code,"Please connect TelbeTro first."));
        }
    }

    private fun onExpiredReconnected(e: Connection.ExpiredReconnectedEvent) {
        // Only an existing subscriber is resubscribed; if none has been built yet, there is
        // nothing to restore.
        if (subscribeHandler != null) {
            subscribeHandler!!.resubscribeAll();
        }
    }

    private fun onDisconnected(d: Connection.DisconnectedEvent) {
        // All handlers are dropped on disconnect, each with its connection listeners, so the next
        // call after reconnecting builds fresh ones through ensureConnected.
        if (subscribeHandler != null) {
            subscribeHandler!!.unregisterConnectListener();
            subscribeHandler = null;
        }
        if (presenceHandler != null) {
            presenceHandler!!.unregisterListeners();
            presenceHandler = null;
        }
        historyHandler = null;
    }

    // Lazily creates the handlers once a connection is available.
    private fun ensureConnected(): Boolean {
        // Handlers are built only when none exist; once built they are reused even if the
        // connection later drops, until the disconnect event clears them.
        if (subscribeHandler == null && ConnectionState.isConnected()) {
            subscribeHandler = PubSubSubscriber();
            presenceHandler = PresenceSubscriber();
            historyHandler = HistoryQuery();
        }
        return subscribeHandler != null && presenceHandler != null;
    }

    fun subscribePresence(options: SubscribePresenceOptions){
        if (ensureConnected()) {
            presenceHandler!!.subscribe(options);
        } else {
            options.onFailed(GResult(ResultCode.DISCONNECTED.code,"Please connect TelbeTro first."));
        }
    }

    fun unsubscribePresence(options: UnSubscribePresenceOptions) {
        if (ensureConnected()) {
            presenceHandler!!.unsubscribe(options);
        } else {
            options.onFailed(GResult(ResultCode.DISCONNECTED.code,"Please connect TelbeTro first."));
        }
    }

    fun hereNow(options: HereNowOptions) {
        if (ensureConnected()) {
            presenceHandler!!.hereNow(options);
        } else {
            options.onFailed(GResult(ResultCode.DISCONNECTED.code,"Please connect TelbeTro first."));
        }
    }

    fun history(options: HistoryOptions) {
        if (ensureConnected()) {
            historyHandler!!.query(options);
        } else {
            options.onFailed(GResult(ResultCode.DISCONNECTED.code,"Please connect TelbeTro first."));
        }
    }
}
