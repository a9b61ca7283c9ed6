package io.telbetro

/**
 * The outcome handed to every listener: a code (200 is success) and its data.
 */
data class GResult<T>(val code: Int, val data: T)
