package io.telbetro

/**
 * A null or empty id connects anonymously.
 */
data class ConnectOptions(
    val id: String? = null,
    val data: Map<String, Any>? = null,
    val otp: String? = null
)
