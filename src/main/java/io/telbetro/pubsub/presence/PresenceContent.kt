/*
 * Result of a here-now query: members, reported amount and channel.
 */
package io.telbetro.pubsub.presence

data class PresenceContent(
    val members: List<Member>,
    val amount: Int,
    val channel: String
)
