/*
 * Tests GPubSub against the shared stub server: each test connects through TelbeTro, drives
 * publish, subscribe, unsubscribe, hereNow or history, and checks the callbacks that a Recorder
 * queues in arrival order. The AfterEach disconnect leaves every test starting unconnected. The
 * helpers build a fresh Recorder per publish, tag callbacks with a kind, and zero message times so
 * that received messages compare equal.
 */
package io.telbetro

import io.telbetro.pubsub.GPubSub
import io.telbetro.pubsub.PubSubMessage
import io.telbetro.pubsub.PublishOptions
import io.telbetro.pubsub.history.HistoryMessage
import io.telbetro.pubsub.history.HistoryOptions
import io.telbetro.pubsub.history.HistoryResponse
import io.telbetro.pubsub.presence.HereNowOptions
import io.telbetro.pubsub.presence.HereNowResponse
import io.telbetro.pubsub.subscribe.SubscribeOptions
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.concurrent.TimeUnit

class PubSubTest {
    /**
     * Every test talks to one server process, so channel contents such as history outlast the test
     * that wrote them.
     */
    private val stub = sharedStub

    /**
     * Expected values take the shape the Recorder stores: the kind of callback paired with its
     * GResult.
     */
    private val ok = "success" to GResult(200, "OK")
    private val published = "success" to GResult(200, "Published successfully.")

    @AfterEach
    fun disconnect() = TelbeTro.disconnect(Recorder())

    /**
     * Blocks up to ten seconds for the first outcome of this one publish, and fails the test if
     * nothing comes.
     */
    private fun publish(channel: String, message: String, qos: Int? = null) =
        Recorder().also { GPubSub.publish(PublishOptions(channel, message, qos), it) }.next()

    /**
     * The cast fails if the next recorded event is not a message; time is zeroed because the
     * server sets it.
     */
    private fun received(recorder: Recorder) = (recorder.next().second as PubSubMessage).copy(time = 0)

    /**
     * With these options, success is recorded as "success" to null rather than as a GResult, and
     * presence is sent as the "enable" flag.
     */
    private fun options(channel: String, presence: Boolean, recorder: Recorder) = SubscribeOptions(channel, mapOf("enable" to presence),
        { recorder.put("message", it) }, { recorder.put("success", null) }, { recorder.put("failed", it) })

    @Test
    fun `a subscriber receives what is published to its channel`() {
        assertEquals(ok, connect(stub).next())
        val subscriber = Recorder()
        GPubSub.subscribe("news", subscriber)
        assertEquals(ok, subscriber.next())
        assertEquals(published, publish("news", "hello"))
        assertEquals(PubSubMessage("news", "hello", 0), received(subscriber))
    }

    @Test
    fun `publish refuses a missing connection, a blank channel or message, a bad qos and a missing permission`() {
        // Without a connection this fails with 409, which depends on the AfterEach disconnect of
        // the previous test.
        assertEquals("failed" to GResult(409, "Please connect first"), publish("news", "hello"))
        assertEquals(ok, connect(stub).next())
        assertEquals("failed" to GResult(400, "channel is required"), publish(" ", "hello"))
        assertEquals("failed" to GResult(400, "message is required"), publish("news", " "))
        assertEquals("failed" to GResult(400, "qos must be 0 or 1"), publish("news", "hello", 2))
        TelbeTro.disconnect(Recorder())
        // SUBSCRIBE_KEY is the second key that the stub is started with, and a publish under it
        // fails with 401.
        assertEquals(ok, connect(stub, SUBSCRIBE_KEY).next())
        assertEquals("failed" to GResult(401, "No permission"), publish("news", "hello"))
    }

    @Test
    fun `one subscription to several channels receives each channel's messages`() {
        assertEquals(ok, connect(stub).next())
        val subscriber = Recorder()
        GPubSub.subscribe(SubscribeOptions(listOf("a", "b"), { subscriber.put("message", it) }, { subscriber.put("success", null) }, {}))
        assertEquals("success" to null, subscriber.next())
        publish("b", "to b")
        publish("a", "to a")
        // Messages arrive in publish order, b before a, not in the order the channels were listed.
        assertEquals(PubSubMessage("b", "to b", 0), received(subscriber))
        assertEquals(PubSubMessage("a", "to a", 0), received(subscriber))
    }

    @Test
    fun `only a qos 1 message is acknowledged to the server`() {
        assertEquals(ok, connect(stub).next())
        val subscriber = Recorder()
        GPubSub.subscribe("acks", subscriber)
        assertEquals(ok, subscriber.next())
        publish("acks", "no ack")
        received(subscriber)
        // A qos 0 message must leave the ack queue empty for a full second.
        assertNull(stub.acks.poll(1, TimeUnit.SECONDS))
        publish("acks", "ack", 1)
        received(subscriber)
        // For qos 1 the stub prints an "ack" line, which StubServer moves into acks.
        assertNotNull(stub.acks.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun `subscribe with presence needs an id, and with one the user is among the members`() {
        // ConnectOptions() carries no user id, so a presence subscribe on this connection fails
        // with 400.
        assertEquals(ok, connect(stub, options = ConnectOptions()).next())
        val subscriber = Recorder()
        GPubSub.subscribe(options("lobby", true, subscriber))
        assertEquals(400, (subscriber.next().second as GResult<*>).code)
        TelbeTro.disconnect(Recorder())
        assertEquals(ok, connect(stub).next())
        GPubSub.subscribe(options("lobby", true, subscriber))
        assertEquals("success" to null, subscriber.next())
        GPubSub.hereNow(HereNowOptions("lobby", { subscriber.put("hereNow", it) }, {}))
        // Only u1 is listed, the id that connect uses by default.
        assertEquals(listOf("u1"), (subscriber.next().second as HereNowResponse).content.members.map { it.id })
    }

    @Test
    fun `unsubscribe stops the messages, and a channel never subscribed fails with 400`() {
        assertEquals(ok, connect(stub).next())
        val subscriber = Recorder()
        GPubSub.subscribe("gone", subscriber)
        assertEquals(ok, subscriber.next())
        GPubSub.unsubscribe("gone", subscriber)
        assertEquals(ok, subscriber.next())
        publish("gone", "unheard")
        // none returns null when nothing is recorded within a second.
        assertNull(subscriber.none())
        GPubSub.unsubscribe("never", subscriber)
        assertEquals(400, (subscriber.next().second as GResult<*>).code)
    }

    @Test
    fun `history, even as the first call and with a read-only key, returns messages oldest first within limit, start and end`() {
        assertEquals(ok, connect(stub).next())
        // The pause spaces the publish times apart, so the start and end bounds below can isolate
        // a single message.
        listOf("one", "two", "three").forEach { publish("history", it); Thread.sleep(5) }
        val results = Recorder()
        val query = { start: Long?, end: Long?, limit: Int? ->
            GPubSub.history(HistoryOptions("history", start, end, limit, { results.put("history", it) }, {}))
            (results.next().second as HistoryResponse).content.messages
        }
        val all = query(null, null, null)
        assertEquals(listOf("one", "two", "three"), all.map(HistoryMessage::content))
        // A limit of 2 keeps the two newest messages and still lists them oldest first.
        assertEquals(listOf("two", "three"), query(null, null, 2).map(HistoryMessage::content))
        // With start and end both equal to the time of "two", the bounds are inclusive and select
        // only that message.
        assertEquals(listOf("two"), query(all[1].time, all[1].time, null).map(HistoryMessage::content))
        TelbeTro.disconnect(Recorder())
        assertEquals(ok, connect(stub, SUBSCRIBE_KEY).next())
        // The read-only key returns the same messages, with identical times, as the publishing
        // key.
        assertEquals(all, query(null, null, null))
    }
}
