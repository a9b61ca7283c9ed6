/*
 * Tests presence against a shared stub: a watcher's join and leave events, the membersLimit cap,
 * hereNow answered by the server and by the cache, unsubscribePresence, and the presence
 * subscription sent again after a drop. Most tests connect through the helpers below, and every
 * test disconnects afterwards. watcher records presence events and callbacks as labelled pairs,
 * which are read back in order.
 */
package io.telbetro

import io.telbetro.pubsub.GPubSub
import io.telbetro.pubsub.history.HistoryOptions
import io.telbetro.pubsub.presence.HereNowOptions
import io.telbetro.pubsub.presence.HereNowResponse
import io.telbetro.pubsub.presence.PresenceEvent
import io.telbetro.pubsub.presence.PresenceManager
import io.telbetro.pubsub.presence.SubscribePresenceOptions
import io.telbetro.pubsub.presence.UnSubscribePresenceOptions
import io.telbetro.pubsub.subscribe.SubscribeOptions
import io.telbetro.pubsub.subscribe.UnSubscribeOptions
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PresenceTest {
    /**
     * One stub serves every test, and each test uses its own channel name.
     */
    private val stub = sharedStub

    private val watcher = Recorder()

    @AfterEach
    fun disconnect() = TelbeTro.disconnect(Recorder())

    /**
     * Connects with the given key, subscribes to presence on the channel, and waits for a round
     * trip so that the server already holds the watch.
     */
    private fun connectAndWatch(channel: String, membersLimit: Int? = null, key: String = COMMON_KEY) {
        assertEquals("success" to GResult(200, "OK"), connect(stub, key).next())
        GPubSub.subscribePresence(SubscribePresenceOptions(channel, membersLimit, { watcher.put("presence", it) },
            { watcher.put("success", null) }, { watcher.put("failed", it) }))
        assertEquals("success" to null, watcher.next())
        roundTrip(channel)
    }

    /** After a round trip on the same socket the server holds the watch, and its first answer is in. */
    private fun roundTrip(channel: String) {
        GPubSub.history(HistoryOptions(channel, { watcher.put("round trip", null) }, {}))
        assertEquals("round trip" to null, watcher.next())
    }

    /**
     * Subscribes this client with presence enabled, which the watcher sees as a join by u1.
     */
    private fun join(channel: String) = Recorder().also {
        GPubSub.subscribe(SubscribeOptions(channel, mapOf("enable" to true), {}, { it.put("success", null) }, {}))
        assertEquals("success" to null, it.next())
    }

    private fun presence() = watcher.next().second as PresenceEvent

    private fun hereNow(channel: String, limit: Int? = null) =
        Recorder().also { GPubSub.hereNow(HereNowOptions(channel, limit, { r -> it.put("hereNow", r) }, {})) }.next().second as HereNowResponse

    @Test
    fun `a watcher sees joins and leaves, with the members cut to membersLimit`() {
        // With membersLimit 1, the member list of each event holds at most one member.
        connectAndWatch("room", 1)
        val other = otherUser(stub, "u2", "room")
        assertEquals("join" to "u2", presence().let { it.action to it.member.id })
        join("room")
        val joined = presence()
        // amount counts every member, 2 here, while members is cut to the limit.
        assertEquals(listOf("join", "u1", """{"name":"Ann"}""", 2, "room"),
            listOf(joined.action, joined.member.id, joined.member.data, joined.amount, joined.channel))
        assertEquals(listOf("u1"), joined.members.map { it.id })
        assertTrue(joined.time > 0)
        // Unsubscribing from room yields a leave for u1, and amount falls back to 1.
        GPubSub.unsubscribe(UnSubscribeOptions("room", {}, {}))
        assertEquals(listOf("leave", "u1", 1), presence().let { listOf(it.action, it.member.id, it.amount) })
        other.close()
    }

    @Test
    fun `a membersLimit over 300 counts as 300`() {
        val manager = PresenceManager("capped")
        manager.subscribe(SubscribePresenceOptions("capped", 500, {}, {}, {}))
        assertEquals(300, manager.memberLimit)
    }

    @Test
    fun `hereNow asks the server, answers from the cache while watching, and asks again for a larger limit`() {
        assertEquals("success" to GResult(200, "OK"), connect(stub).next())
        val other = otherUser(stub, "u2", "hall")
        join("hall")
        // There is no presence subscription yet, so hereNow asks the server and gets both members.
        assertEquals(listOf("u1", "u2"), hereNow("hall").content.members.map { it.id })
        GPubSub.subscribePresence(SubscribePresenceOptions("hall", 1, {}, { watcher.put("success", null) }, {}))
        assertEquals("success" to null, watcher.next())
        roundTrip("hall")
        // Now watching with limit 1, a hereNow with no limit is answered from the cache: one
        // member is listed although amount is 2.
        assertEquals(listOf("u1") to 2, hereNow("hall").content.let { it.members.map { m -> m.id } to it.amount })
        // Limit 5 is above the memberLimit of 1, so a fresh query returns both members.
        assertEquals(listOf("u1", "u2"), hereNow("hall", 5).content.members.map { it.id })
        other.close()
    }

    @Test
    fun `unsubscribePresence ends the events, also for a read-only key, and a channel never watched succeeds at once`() {
        // SUBSCRIBE_KEY grants only READ, which is the permission the unsubscribe request needs.
        connectAndWatch("quiet", key = SUBSCRIBE_KEY)
        GPubSub.unsubscribePresence(UnSubscribePresenceOptions("quiet", { watcher.put("success", null) }, {}))
        assertEquals("success" to null, watcher.next())
        val other = otherUser(stub, "u2", "quiet")
        // Once the watch has ended, u2 joining produces no event.
        assertNull(watcher.none())
        // The channel never was never watched, so no request is sent, and poll without waiting
        // expects success to be recorded already.
        GPubSub.unsubscribePresence(UnSubscribePresenceOptions("never", { watcher.put("success", null) }, {}))
        assertEquals("success" to null, watcher.results.poll())
        other.close()
    }

    @Test
    fun `an empty channel is refused`() {
        assertEquals("success" to GResult(200, "OK"), connect(stub).next())
        // The empty channel is refused by throwing before any request is made.
        val error = assertThrows<IllegalArgumentException> { GPubSub.hereNow(HereNowOptions("", {}, {})) }
        assertEquals("channel is required.", error.message)
    }

    @Test
    fun `after a drop the watch and the presence subscription are sent again`() {
        connectAndWatch("stage")
        join("stage")
        assertEquals("join", presence().action)
        stub.drop()
        // After the drop the watch and the subscription are sent again, so u1's join is reported
        // again.
        assertEquals("join" to "u1", presence().let { it.action to it.member.id })
    }
}
