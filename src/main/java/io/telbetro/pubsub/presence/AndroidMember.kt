/*
 * Member variant whose data stays a key-value map, used on android.
 */
package io.telbetro.pubsub.presence

internal data class AndroidMember (
    override val id: String,
    override val data: Map<String, Any?>? = emptyMap()
): Member
