package io.telbetro.pubsub.presence

/**
 * 返回结果类
 */
data class HereNowResponse(val code: Int, val content: PresenceContent)
