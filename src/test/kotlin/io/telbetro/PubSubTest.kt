package io.telbetro

import io.telbetro.pubsub.GPubSub
import io.telbetro.pubsub.PubSubMessage
import io.telbetro.pubsub.PublishOptions
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PubSubTest {
    companion object {
        private val stub = StubServer().start()

        @JvmStatic
        @AfterAll
        fun stop() = stub.close()
    }

    @AfterEach
    fun disconnect() = TelbeTro.disconnect(Recorder())

    @Test
    fun `a subscriber receives what is published to its channel`() {
        assertEquals("success" to GResult(200, "OK"), connect(stub).next())
        val subscriber = Recorder()
        GPubSub.subscribe("news", subscriber)
        assertEquals("success" to GResult(200, "OK"), subscriber.next())
        val publisher = Recorder()
        GPubSub.publish(PublishOptions("news", "hello"), publisher)
        assertEquals("success", publisher.next().first)
        val message = subscriber.next().second as PubSubMessage
        assertEquals("news" to "hello", message.channel to message.content)
    }
}
