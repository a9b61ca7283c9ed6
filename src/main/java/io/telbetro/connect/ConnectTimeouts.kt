/*
 * Holds shared timing settings as vars on a singleton, so any change affects every later read,
 * including the next authorize request.
 */
package io.telbetro.connect

/**
 * TelbeTro 的超时、重试、心跳间隔配置集合。
 */
object ConnectTimeouts {

    /**
     * 认证ack超时时间
     */
    var ackTimeout = 1700

    /**
     * 心跳间隔
     */
    var heartbeatInterval= 1500

    /**
     * 心跳超时时间
     */
    var heartbeatTimeout= 3000

    var publishTimeout= 12000

    var reconnectInterval= 2500

    var requestTimeout= 12000

    var retryInterval= 1700

    var sessionLifetime= 86400*1000
}
