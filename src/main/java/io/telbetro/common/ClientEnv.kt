package io.telbetro.common

import java.util.TimeZone

object ClientEnv {
    /**
     * The client's time-zone id, such as "Asia/Shanghai".
     */
    fun timeZoneId(): String = TimeZone.getDefault().id
}
