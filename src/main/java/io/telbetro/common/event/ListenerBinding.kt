package io.telbetro.common.event

import kotlin.reflect.KClass

/**
 * A data class, so that unregister finds the binding equal to the one registered.
 */
data class ListenerBinding<T : Event>(val type: KClass<T>, val listener: (T) -> Unit)
