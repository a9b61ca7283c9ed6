package io.telbetro.connect

/**
 * 远程事件
 *
 */
enum class RemoteEvent {

    /**
     * 消息事件
     */
    message,

    /**
     * 在线状态事件
     */
    PS_PRESENCE_EVENT
}
