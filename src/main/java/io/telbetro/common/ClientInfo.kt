package io.telbetro.common

import io.telbetro.platform.PlatformInfo
import java.util.Properties

/**
 * What the client tells the server of itself on authorize; the version is the pom's.
 */
object ClientInfo {
    val version: String = Properties().apply {
        ClientInfo::class.java.getResourceAsStream("/telbetro.properties")?.use { load(it) }
    }.getProperty("version", "")

    val artifactVersion: String = version

    val platform = Platform(PlatformInfo.platform())

    data class Platform(val displayName: String)
}
