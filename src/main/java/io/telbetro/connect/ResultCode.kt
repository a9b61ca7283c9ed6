/*
 * Pairs result texts with numeric codes. Connection builds GResult from OK and falls back to
 * TIME_OUT when failure details are missing.
 */
package io.telbetro.connect

internal enum class ResultCode(val text: String, val code: Int) {
    /**
     * 成功
     */
    OK("OK", 200),

    /**
     * 权限不足
     */
    FORBIDDEN("No permission", 401),

    /**
     * 无法连接服务器或超时
     */
    TIME_OUT("Host unreachable or timeout", 408),

    /**
     * 未成功连接GoEasy
     */
    DISCONNECTED("Please connect first", 409),

    /**
     * 失败
     */
    Failed("Failed", 500),

}
