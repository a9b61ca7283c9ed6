/*
 * Access rights; Connection grants WRITE and READ from authorize flags.
 */
package io.telbetro.connect

enum class Permission {
    WRITE,

    READ,

    NONE
}
