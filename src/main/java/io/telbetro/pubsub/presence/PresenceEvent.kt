package io.telbetro.pubsub.presence

/**
 * 表示当有用户上线、下线事件时，产生的事件对象
 */
data class PresenceEvent(
    val action: String,
    val member: Member,
    val amount: Int,
    val members: List<Member>,
    val channel: String,
    val time: Long
)
