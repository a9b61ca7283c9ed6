/*
 * Tests the connect lifecycle against a stub server: the permissions each key grants, a refused
 * key, retries while the server is down, disconnect, and reconnecting after a drop or a restart.
 * JUnit makes a new instance for each test, so each test starts its own StubServer. After each
 * test the connection is dropped and the stub is closed, so nothing carries over to the next test.
 */
package io.telbetro

import io.telbetro.connect.ConnectState
import io.telbetro.connect.ConnectionState
import io.telbetro.connect.Permission
import io.telbetro.pubsub.GPubSub
import io.telbetro.pubsub.PubSubMessage
import io.telbetro.pubsub.PublishOptions
import io.telbetro.pubsub.history.HistoryOptions
import io.telbetro.pubsub.presence.HereNowOptions
import io.telbetro.pubsub.presence.HereNowResponse
import io.telbetro.pubsub.subscribe.SubscribeOptions
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.concurrent.TimeUnit

class ConnectionTest {
    /**
     * A var, because some tests close the stub and start a new one on the same port.
     */
    private var stub = StubServer().start()
    /**
     * The label and result under which a success callback is recorded.
     */
    private val ok = "success" to GResult(200, "OK")

    @AfterEach
    fun stop() {
        TelbeTro.disconnect(Recorder())
        stub.close()
    }

    /**
     * Fails the test by throwing when no connection is current.
     */
    private fun state() = ConnectionState.connection!!.getState()

    /**
     * Connects, waits for the authorize, then subscribes to news and returns the connect listener
     * and the subscriber.
     */
    private fun connectAndSubscribe(): Pair<Recorder, Recorder> {
        val listener = connect(stub)
        assertEquals(ok, listener.next())
        val subscriber = Recorder()
        GPubSub.subscribe("news", subscriber)
        assertEquals(ok, subscriber.next())
        return listener to subscriber
    }

    private fun publishAndReceive(subscriber: Recorder, content: String) {
        GPubSub.publish(PublishOptions("news", content), Recorder())
        // The time is set to 0 before comparing, because the received time varies.
        assertEquals(PubSubMessage("news", content, 0), (subscriber.next().second as PubSubMessage).copy(time = 0))
    }

    @Test
    fun `connect grants WRITE and READ with the common key and READ only with the subscribe-only key`() {
        assertEquals(ok, connect(stub).next())
        assertEquals(setOf(Permission.WRITE, Permission.READ), ConnectionState.connection!!.getPermissions())
        TelbeTro.disconnect(Recorder())
        // Connecting again with SUBSCRIBE_KEY shows that the permissions follow the key and are
        // not kept from the last connection.
        assertEquals(ok, connect(stub, SUBSCRIBE_KEY).next())
        assertEquals(setOf(Permission.READ), ConnectionState.connection!!.getPermissions())
    }

    @Test
    fun `a refused key fails with the server's 401 and starts no reconnect`() {
        val listener = connect(stub, "wrong-key")
        assertEquals("failed" to GResult(401, "Invalid appkey: wrong-key"), listener.next())
        assertEquals(ConnectState.CONNECT_FAILED, state())
        // Expects nothing more from the listener, so no reconnect progress is reported.
        assertNull(listener.none())
        assertEquals(ConnectState.CONNECT_FAILED, state())
    }

    @Test
    fun `connect while the server is down reports each attempt, then succeeds once it is up`() {
        stub.close()
        val listener = connect(stub)
        // Two failed attempts are counted before the server comes back on the same port.
        assertEquals("progress" to 1, listener.next())
        assertEquals("progress" to 2, listener.next())
        stub = StubServer(stub.port).start()
        // Skips any further progress reports until the authorize result arrives.
        assertEquals(ok, generateSequence { listener.next() }.first { it.first != "progress" })
        assertEquals(ConnectState.CONNECTED, state())
    }

    @Test
    fun `disconnect succeeds and later calls fail with 409`() {
        assertEquals(ok, connect(stub).next())
        val listener = Recorder()
        TelbeTro.disconnect(listener)
        assertEquals(ok, listener.next())
        // After disconnect there is no current connection, so each later call fails with 409
        // without reaching the stub.
        GPubSub.subscribe("news", listener)
        assertEquals(409, (listener.next().second as GResult<*>).code)
        GPubSub.history(HistoryOptions("news", { listener.put("history", it) }, { listener.put("failed", it) }))
        assertEquals(409, (listener.next().second as GResult<*>).code)
        GPubSub.publish(PublishOptions("news", "late"), listener)
        assertEquals("failed" to GResult(409, "Please connect first"), listener.next())
    }

    @Test
    fun `a new connect after disconnect does not rejoin the old presence channels`() {
        assertEquals(ok, connect(stub).next())
        val subscriber = Recorder()
        GPubSub.subscribe(SubscribeOptions("room", mapOf("enable" to true), {}, { subscriber.put("success", null) }, {}))
        assertEquals("success", subscriber.next().first)
        TelbeTro.disconnect(Recorder())
        assertEquals(ok, connect(stub).next())
        GPubSub.hereNow(HereNowOptions("room", { subscriber.put("hereNow", it) }, {}))
        // An amount of 0 shows that the join from the old session was not sent again on the new
        // connection.
        assertEquals(0, (subscriber.next().second as HereNowResponse).content.amount)
    }

    @Test
    fun `a dropped connection reconnects to the same session and its subscriptions still receive`() {
        val (listener, subscriber) = connectAndSubscribe()
        stub.drop()
        // One attempt is enough, and the state ends as RECONNECTED, not EXPIRED_RECONNECTED.
        assertEquals("progress" to 1, listener.next())
        assertEquals(ok, listener.next())
        assertEquals(ConnectState.RECONNECTED, state())
        publishAndReceive(subscriber, "after the drop")
    }

    @Test
    fun `a restarted server leads to EXPIRED_RECONNECTED and every channel still subscribed is subscribed again`() {
        val listener = connect(stub)
        assertEquals(ok, listener.next())
        val subscriber = Recorder()
        GPubSub.subscribe(SubscribeOptions(listOf("news", "old"), subscriber::onMessage, { subscriber.put("success", null) }, {}))
        assertEquals("success" to null, subscriber.next())
        // old is unsubscribed before the restart, so it must not be subscribed again.
        GPubSub.unsubscribe("old", subscriber)
        assertEquals(ok, subscriber.next())
        stub.close()
        stub = StubServer(stub.port).start()
        assertEquals("progress" to 1, listener.next())
        assertEquals(ok, generateSequence { listener.next() }.first { it.first != "progress" })
        assertEquals(ConnectState.EXPIRED_RECONNECTED, state())
        publishAndReceive(subscriber, "after the restart")
        // qos 1 asks the receivers to acknowledge. No ack within a second shows that nobody on old
        // received the message.
        GPubSub.publish(PublishOptions("old", "unheard", 1), subscriber)
        assertEquals("success" to GResult(200, "Published successfully."), subscriber.next())
        assertNull(stub.acks.poll(1, TimeUnit.SECONDS))
    }
}
