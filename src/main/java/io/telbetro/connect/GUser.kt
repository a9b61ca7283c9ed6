/*
 * Holds a user id with optional data for identified connections.
 */
package io.telbetro.connect

data class GUser(
    /**
     *  用户ID
     */
    val id: String,
    
    /**
     * 用户数据
     */
    val data: Map<String, Any>?
)
