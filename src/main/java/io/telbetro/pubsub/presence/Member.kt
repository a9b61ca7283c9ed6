/*
 * Sealed member type with an id and data; createMember builds the map-backed variant when the
 * platform reports android, otherwise the string-backed one.
 */
package io.telbetro.pubsub.presence

import io.telbetro.platform.PlatformInfo

/**
 * 表示频道中的成员
 */
sealed interface Member {
    companion object MemberFactory {
        fun createMember(id: String, data: Map<String, Any>): Member {
            return if (PlatformInfo.platform() == "android")
                AndroidMember(id, data.toMap()) else IOSMember(id, data.toString())
        }
    }

    val id: String
    val data: Any?
}
