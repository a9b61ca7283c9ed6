package io.telbetro.common

import kotlinx.serialization.json.JsonObject

/**
 * Keeps the sm of the last successful authorize, in memory.
 */
object SmCache {
    @Volatile
    private var sm: JsonObject? = null

    fun load(): JsonObject? = sm

    fun store(sm: JsonObject?) {
        this.sm = sm
    }
}
