package io.telbetro.common.event

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands each published event to every binding registered for its type, in registration order.
 */
object EventRegistry {
    private val bindings = CopyOnWriteArrayList<ListenerBinding<*>>()

    fun register(binding: ListenerBinding<*>) {
        bindings.add(binding)
    }

    fun unregister(binding: ListenerBinding<*>) {
        bindings.remove(binding)
    }

    @Suppress("UNCHECKED_CAST")
    fun publish(event: Event) {
        for (binding in bindings) {
            if (binding.type.isInstance(event)) {
                (binding as ListenerBinding<Event>).listener(event)
            }
        }
    }
}
